/*
 * Holds side effect link records fetched from the "side_effect_links" API path and caches them in
 * Realm. downloadAndSaveModel downloads the whole list through FdbUtils, then writes every record
 * in one Realm transaction.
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
@Api(path = "side_effect_links")
public class SideEffectLink extends RealmObject implements RealmModelDownloader {

    @Ignore public String fdb_condition_id;
    @Ignore public String labTest_code_description;
    @Ignore public String contact_physician_code_description;
    @Ignore public String visibility_code_description;

    /**
     * copyToRealmOrUpdate uses this key to decide between inserting a new row and overwriting an
     * existing one.
     */
    @PrimaryKey public long id;
    public String condition_description;
    public String severity_description;
    public String frequency_of_occurrence_code_description;

    @Override
    public void downloadAndSaveModel(@NonNull Context context, @NonNull Realm realm) {
        // The list is fully downloaded before the write transaction starts.
        final List<SideEffectLink> results = FdbUtils.downloadModel(context, SideEffectLink.class);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // A downloaded id that is already stored updates its row.
                realm.copyToRealmOrUpdate(results);
            }
        });
    }

}
