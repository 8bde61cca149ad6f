/*
 * Holds route records fetched from the "routes" API path and caches them in Realm.
 * downloadAndSaveModel first downloads the whole list through FdbUtils, then writes it inside a
 * single Realm transaction.
 */
package com.qualadex.android.fdb.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.fdb.FdbUtils;
import com.qualadex.android.fdb.RealmModelDownloader;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.List;

@SuppressWarnings("unused")
@Api(path = "routes")
public class Route extends RealmObject implements RealmModelDownloader {

    @Ignore public String fdb_route_id;
    @Ignore public String is_discretionary_route;
    @Ignore public String discretionary_route_admin_text;
    @Ignore public String adverb;
    @Ignore public String long_description;
    @Ignore public boolean is_continuous;

    /**
     * The primary key is how copyToRealmOrUpdate matches a downloaded record to an existing row.
     */
    @PrimaryKey public long id;
    public String short_description;

    @Override
    public void downloadAndSaveModel(@NonNull Context context, @NonNull Realm realm) {
        // The download finishes before the transaction opens, so network work stays outside the
        // Realm write.
        final List<Route> results = FdbUtils.downloadModel(context, Route.class);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // A downloaded id that is already stored updates its row.
                realm.copyToRealmOrUpdate(results);
            }
        });
    }

}
