package com.qualadex.android;

/**
 * Told on the main thread when the network comes or goes (see BaseFragment's
 * registerForNetworkCallbacks).
 */
public interface NetworkConnectivityNotification {

    void networkStatusChanged(boolean isConnected);
}
