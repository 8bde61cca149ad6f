package com.qualadex.android.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The drag and swipe events an ItemTouchHelper callback passes on to its adapter.
 */
public interface ItemTouchHelperAdapter {

    void onClearView(RecyclerView.ViewHolder viewHolder);

    /**
     * @param layout where an undo snackbar can show; null when there is none.
     */
    void onItemDismiss(int position, @NonNull RecyclerView recyclerView, @Nullable CoordinatorLayout layout);

    void onItemMove(int fromPosition, int toPosition);

    void onItemSelected(RecyclerView.ViewHolder viewHolder);
}
