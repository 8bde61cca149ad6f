package com.qualadex.android.fdb;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.fdb.model.Route;
import com.qualadex.android.fdb.model.SideEffectLink;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * The drug database (routes, side-effect links) kept in the Realm. Each model's table is
 * downloaded while it is empty, so a table is fetched once and its stored ids are never
 * inserted twice.
 */
public class FdbData {

    private static FdbData sInstance;

    public static synchronized FdbData getInstance() {
        if (sInstance == null) {
            sInstance = new FdbData();
        }
        return sInstance;
    }

    public void initialize(@NonNull Context context) {
        Debug.v();
        Realm.init(context);
        RealmObject[] models = {new Route(), new SideEffectLink()};
        try (Realm realm = Realm.getDefaultInstance()) {
            for (RealmObject model : models) {
                if (realm.where(model.getClass()).findAll().isEmpty()) {
                    ((RealmModelDownloader) model).downloadAndSaveModel(context, realm);
                }
            }
        }
    }
}
