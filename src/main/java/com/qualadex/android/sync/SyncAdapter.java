/*
 * Resolves the user from the sync extras, falling back to the active user, and turns the combined
 * success of the content and state syncs in SyncUtils into an I/O error count on the SyncResult.
 */
package com.qualadex.android.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.UserAsset;

/**
 * The system's scheduled syncs (see {@link SyncUtils#updateSyncLogic}): the content when asked,
 * then the user's states, uploaded before they are downloaded.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context) {
        // The flags ask the system to auto-initialize the adapter and not to run its syncs in
        // parallel.
        super(context, true, false);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Debug.v();
        Context context = getContext();
        // When the extras hold no user id, the active user is used instead.
        String userId = extras.getString(SyncUtils.EXTRA_USER_ID, UserHelper.getActiveUser(context));
        UserAsset userAsset = AssetHelper.loadUser(context, userId);
        boolean successful = true;
        // Plain assignment suffices because this is the first step; a failed content sync still
        // lets the state sync below run.
        if (extras.getBoolean(SyncUtils.EXTRA_CONTENT)) {
            successful = SyncUtils.syncContent(context, userAsset);
        }
        // A user whose asset cannot be loaded gets no state sync, so only the content result
        // counts.
        if (userAsset != null) {
            successful &= SyncUtils.uploadStates(context, userAsset);
            successful &= SyncUtils.downloadStates(context, userAsset);
        }
        // One counted I/O exception marks the run as a soft error, which the sync manager retries
        // later.
        if (!successful) {
            syncResult.stats.numIoExceptions++;
        }
    }
}
