package com.qualadex.android.fdb;

import android.content.Context;

import androidx.annotation.NonNull;

import io.realm.Realm;

/**
 * A drug-database model that downloads its whole table and stores it in the Realm.
 */
public interface RealmModelDownloader {

    void downloadAndSaveModel(@NonNull Context context, @NonNull Realm realm);
}
