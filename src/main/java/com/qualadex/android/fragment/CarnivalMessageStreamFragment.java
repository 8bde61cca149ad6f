package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmenia.sdk.Message;
import com.qualadex.android.CarnivalHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.adapter.CarnivalMessageStreamAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * Lists Carnival messages with swipe-to-dismiss. A blank state is shown while the adapter has no
 * messages.
 */
public class CarnivalMessageStreamFragment extends BaseFragment {

    private CarnivalMessageStreamAdapter mAdapter;
    private RecyclerView.AdapterDataObserver mAdapterDataObserver;
    private RecyclerView mRecyclerView;
    private View mBlankStateHolder;

    /**
     * Creates a new instance of this fragment.
     */
    public static CarnivalMessageStreamFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        CarnivalMessageStreamFragment fragment = new CarnivalMessageStreamFragment();
        Bundle extras = new Bundle();
        extras.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Updates our adapter with the latest Message objects from Carnival.
     */
    private void reloadMessages() {
        Debug.v();
        // Runs on every resume. The hasUnreadMessages flag is ignored.
        CarnivalHelper.loadSupportedMessages(mContext, true, (messages, hasUnreadMessages) -> {
            Debug.v();
            ArrayList<Message> adapterMessages = new ArrayList<>();

            // Make sure that we have an adapter.
            if (mAdapter != null) {
                // Add the messages starting at the extra int index.
                if (mNavigationItemAsset.getExtraInt() < messages.size()) {
                    adapterMessages.addAll(messages.subList(mNavigationItemAsset.getExtraInt(), messages.size()));
                }

                // Set the adapter messages.
                mAdapter.updateMessages(adapterMessages);
            }

            // Finally, notify that the message status has changed.
            CarnivalHelper.sendBroadcastForMessageStatusChanged(mContext);
        });
    }

    /**
     * Required pre-creation implementation.
     *
     * @param savedInstanceState Bundle of which to restore the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Make sure that the adapter is instantiated.
        mAdapter = new CarnivalMessageStreamAdapter(mContext);

        // Track viewing Carnival message stream.
        Analytics.getInstance().trackEvent(R.string.event_viewed_carnival_message_stream);
    }

    /**
     * Inflation of UI elements after onCreate.
     *
     * @param inflater Layout inflater that we can use to inflate views.
     * @param container The parent view group.
     * @param savedInstanceState Bundle of which to restore the view.
     * @return The post-creation view.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        // First, inflate the main view.
        mView = inflater.inflate(R.layout.fragment_message_stream, container, false);

        // Keep a reference on the blank state holder.
        mBlankStateHolder = mView.findViewById(R.id.blank_state_holder);

        // Create an adapter data observer that monitors whether or not we should have a blank state
        // ... Basically shows a blank state if there are no messages, hides when there is.
        mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
            private void setBlankStateVisibility() {
                // Decided by hasMessages, not by the item count, so non-message rows do not hide
                // the blank state.
                mBlankStateHolder.setVisibility(mAdapter.hasMessages() ? View.GONE : View.VISIBLE);
            }
            @Override
            public void onChanged() {
                setBlankStateVisibility();
            }
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                setBlankStateVisibility();
            }
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                setBlankStateVisibility();
            }
        };

        // Setup the recycler view and adapter.
        mRecyclerView = mView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);

        // Override the item swipe and drag invoked methods.
        ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // No drag directions. Swiping either way is allowed only where the adapter says
                // the position is swipeable.
                return makeMovementFlags(0, mAdapter.isItemSwipeable(viewHolder.getAdapterPosition())
                        ? ItemTouchHelper.START | ItemTouchHelper.END
                        : 0);
            }
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // We do not support moving items around, so we return false.
                Debug.v();
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                Debug.v();
                // Notify clients that the item has been swiped (meaning effectively dismissed).
                mAdapter.onItemDismiss(viewHolder.getAdapterPosition(), mRecyclerView, ((BaseActivity) mContext).getCoordinatorLayout());
            }
            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        };

        // Now assign the ItemTouchHelper methods and attach to the RecyclerView.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // De-reference our adapter data model observer.
        mAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
    }

    /**
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        // Super.
        super.onResume();
        Debug.v();
        setToolbarTitle(mContext.getString(R.string.notifications));
        // Registered before reloading so that the first update also sets the blank state.
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        reloadMessages();
    }

    @Override
    public void updateView(int loaderId) {
        // Do nothing.
    }

    @Override
    public void onClick(View v) {
        // Do nothing.
    }

}
