/*
 * Provides the plumbing shared by the app's screen fragments. onAttach keeps the context, and
 * onCreate collects the LoaderManager, the fragment managers and the navigation item, so
 * subclasses can use them from onCreateView on. The toolbar title goes to the host only when the
 * fragment is both resumed and visible to the user; whichever of onResume or setUserVisibleHint
 * comes last sends it. Network callbacks registered here are tracked in a list, and any still
 * registered are unregistered in onDestroy.
 */
package com.qualadex.android.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.qualadex.android.Debug;
import com.qualadex.android.NetworkConnectivityNotification;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * Base of the app's screens. It reads the navigation item from the argument
 * "key_navigation_item_asset", is the callback of its loaders, and passes toolbar titles and
 * search box changes to the host activity (a BaseActivity).
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks {

    /**
     * The host context from onAttach; the BaseActivity casts below depend on it being the
     * activity.
     */
    protected Context mContext;
    protected View mView;
    /**
     * Stays null when the fragment was created without arguments.
     */
    protected NavigationItemAsset mNavigationItemAsset;
    protected LoaderManager mLoaderManager;
    protected FragmentManager mFragmentManager;
    protected FragmentManager mChildFragmentManager;

    /**
     * The callbacks currently registered with ConnectivityManager; register adds to it and
     * unregister removes from it, so it matches the registered set.
     */
    private final ArrayList<ConnectivityManager.NetworkCallback> mNetworkCallbacks = new ArrayList<>();

    /**
     * Subclasses redraw their content here; each implementation defines what type means, and
     * AssetPageFragment passes 0 once its views are built.
     */
    public abstract void updateView(int type);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
        // Lets subclasses add items to the options menu.
        setHasOptionsMenu(true);
        mLoaderManager = LoaderManager.getInstance(this);
        mFragmentManager = getFragmentManager();
        mChildFragmentManager = getChildFragmentManager();
        Bundle arguments = getArguments();
        if (arguments != null) {
            mNavigationItemAsset = arguments.getParcelable("key_navigation_item_asset");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pages a pager keeps ready beside the visible one leave the title alone.
        if (getUserVisibleHint()) {
            showToolbarTitle();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Both checks are needed: a hint set before onResume leaves the title to onResume, and an
        // onResume before the hint leaves it to this call.
        if (isVisibleToUser && isResumed()) {
            showToolbarTitle();
        }
    }

    @Override
    public void onDestroy() {
        // Iterates over a copy because unregisterForNetworkCallbacks removes entries from
        // mNetworkCallbacks; walking the list itself would throw ConcurrentModificationException.
        for (ConnectivityManager.NetworkCallback networkCallback : new ArrayList<>(mNetworkCallbacks)) {
            unregisterForNetworkCallbacks(networkCallback);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Debug.v();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Debug.v("Unknown loader id: %d", id);
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Debug.v("Loader id: %d", loader.getId());
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Debug.v("Loader id: %d", loader.getId());
    }

    /**
     * @return the title the toolbar shows while this screen is visible, or null to leave it.
     */
    @Nullable
    public String getToolbarTitle() {
        return null;
    }

    private void showToolbarTitle() {
        String title = getToolbarTitle();
        // A null title leaves the toolbar showing what it shows now.
        if (title != null) {
            setToolbarTitle(title);
        }
    }

    public void setToolbarTitle(String title) {
        // Hosts other than a BaseActivity are ignored without any error.
        if (mContext instanceof BaseActivity) {
            ((BaseActivity) mContext).setToolbarTitle(title);
        }
    }

    /**
     * @return false if the host has no search box.
     */
    public boolean setSearchViewHint(String hint) {
        // Short-circuits, so the activity is called only when the host is a BaseActivity.
        return mContext instanceof BaseActivity && ((BaseActivity) mContext).setSearchViewHint(hint);
    }

    public void setSearchViewQuery(@Nullable String query, boolean submit, boolean clearFocus) {
        if (mContext instanceof BaseActivity) {
            ((BaseActivity) mContext).setSearchViewQuery(query, submit, clearFocus);
        }
    }

    public void sendAnalytics(@StringRes int eventName) {
        Analytics.getInstance().trackEvent(eventName);
    }

    /**
     * Tells the notification, on the main thread, whenever an internet connection comes or goes,
     * until unregisterForNetworkCallbacks or the end of this fragment.
     */
    public ConnectivityManager.NetworkCallback registerForNetworkCallbacks(@NonNull NetworkConnectivityNotification notification) {
        Debug.v();
        // ConnectivityManager runs network callbacks off the main thread, so each result is posted
        // to the main looper before the notification sees it.
        Handler handler = new Handler(Looper.getMainLooper());
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                handler.post(() -> notification.networkStatusChanged(true));
            }

            @Override
            public void onLost(@NonNull Network network) {
                handler.post(() -> notification.networkStatusChanged(false));
            }
        };
        // Only networks with the internet capability trigger the callbacks, and onAvailable can
        // fire once per such network, so the notification may get true more than once in a row.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        getConnectivityManager().registerNetworkCallback(request, networkCallback);
        // Tracked so that onDestroy unregisters it if the caller does not.
        mNetworkCallbacks.add(networkCallback);
        return networkCallback;
    }

    public void unregisterForNetworkCallbacks(ConnectivityManager.NetworkCallback networkCallback) {
        Debug.v();
        // A callback given back twice is unregistered once.
        if (mNetworkCallbacks.remove(networkCallback)) {
            getConnectivityManager().unregisterNetworkCallback(networkCallback);
        }
    }

    private ConnectivityManager getConnectivityManager() {
        // requireContext throws if the fragment is not attached; the service is taken from the
        // application context.
        return (ConnectivityManager) requireContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
