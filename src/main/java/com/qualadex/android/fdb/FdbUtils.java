/*
 * Fetches the full table of a drug-database model over the network. downloadModel reads the path
 * from the class's Api annotation, runs a synchronous GET as the active user, and turns a
 * successful response into model objects with AssetFactory. Every other outcome gives an empty
 * list.
 */
package com.qualadex.android.fdb;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.util.ArrayList;
import java.util.List;

public class FdbUtils {

    /**
     * The whole drug-database table of the model (its Api path), for the active user; empty when
     * the download fails.
     */
    @NonNull
    public static <T> List<T> downloadModel(@NonNull Context context, @NonNull Class<T> modelClass) {
        // The class must carry @Api, because getAnnotation returns null when the annotation is
        // absent.
        String path = modelClass.getAnnotation(Api.class).path();
        Debug.v("path: %s", path);
        Response response = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.GET)
                .setUserAsset(AssetHelper.loadUser(context, UserHelper.getActiveUser(context)))
                .setUrl("https://api.example/api/v3/" + path)
                .buildAndRunSynchronously();
        // A failed response and a null result from AssetFactory both end in an empty list, so
        // callers never get null.
        List<T> models = response.successful ? AssetFactory.createAssetsFromResponse(modelClass, response.content) : null;
        return models != null ? models : new ArrayList<>();
    }
}
