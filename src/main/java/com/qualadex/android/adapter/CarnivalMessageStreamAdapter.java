package com.qualadex.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belmenia.sdk.Message;
import com.google.android.material.snackbar.Snackbar;
import com.qualadex.android.CarnivalHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * An adapter for the list of Carnival message stream notifications that are presented to the user.
 */
public class CarnivalMessageStreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    // Adapter view types.
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_MESSAGE = 1;

    /**
     * Position 0 is the header, so message i sits at adapter position i + 1. Every mapping below
     * adds or subtracts this one.
     */
    private ArrayList<Message> mMessages = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * Creates the adapter.
     *
     * @param context the context to use.
     */
    public CarnivalMessageStreamAdapter(@NonNull Context context) {
        Debug.v();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Binds a header view holder for the specified position.
     *
     * @param viewHolder the view holder to bind with the view.
     */
    private void bindHeaderView(HeaderViewHolder viewHolder) {
        // Update the number of messages we found.
        int messagesCount = mMessages.size();
        // The singular string is used only for exactly one message. Zero and every other count use
        // the plural string.
        String headerText = mContext.getString(messagesCount == 1 ? R.string.x_notification : R.string.x_notifications, messagesCount);
        viewHolder.headerTextView.setText(headerText);
    }

    /**
     * Binds a message view holder for the specified position.
     *
     * @param viewHolder the view holder to bind with the view.
     * @param position   the position of the message to display.
     */
    private void bindMessageView(MessageViewHolder viewHolder, int position) {
        Message message = mMessages.get(position);
        viewHolder.titleTextView.setText(message.getTitle());
        viewHolder.timeTextView.setText(Utils.getTimeRelativeToNow(mContext, message.getCreatedAt().getTime()));

        /**
         * Unread message indicator.
         */
        int visibility = (message.isRead() ? View.GONE : View.VISIBLE);
        viewHolder.unreadIndicatorView.setVisibility(visibility);

        /**
         * Optional media image.
         */
        if (TextUtils.isEmpty(message.getImageURL())) {
            // Clearing the drawable drops the previous message's image from a recycled holder
            // before the view is hidden.
            viewHolder.mediaImageView.setImageDrawable(null);
            viewHolder.mediaImageView.setVisibility(View.GONE);
        } else {
            Picasso.get()
                    .load(message.getImageURL())
                    .into(viewHolder.mediaImageView);
            viewHolder.mediaImageView.setVisibility(View.VISIBLE);
        }

        // The listener captures the message bound at this moment, not the position, so a later
        // shift in the list does not change which message opens.
        viewHolder.cardView.setOnClickListener((View view) -> {
            Debug.v();
            CarnivalHelper.openMessage(mContext, message);
        });
    }

    @Override
    public int getItemCount() {
        // Add one for our header text "X Notification(s)".
        return mMessages.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The first position is always the header text, full-stop.
        return (position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_MESSAGE);
    }

    /**
     * The header is not counted here, because getItemCount is always at least 1 even with no
     * messages.
     */
    public boolean hasMessages() {
        return (mMessages.size() != 0);
    }

    /**
     * Returns whether or not an item is able to be swiped based on its type.
     *
     * @param position the index of the item in the adapter.
     * @return {@code true} if the item is allowed to be swiped, or {@code false} otherwise.
     */
    public boolean isItemSwipeable(int position) {
        // The header at position 0 can never be swiped. This keeps onItemDismiss from receiving
        // position 0, which would map to index -1.
        return getItemViewType(position) == VIEW_TYPE_MESSAGE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Debug.v("position: %d", position);
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                bindHeaderView((HeaderViewHolder) holder);
                break;
            case VIEW_TYPE_MESSAGE:
                // Subtract 1 to offset the header view type.
                bindMessageView((MessageViewHolder) holder, position - 1);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                holder = new HeaderViewHolder(mLayoutInflater.inflate(R.layout.carnival_message_stream_header, parent, false));
                break;
            case VIEW_TYPE_MESSAGE:
                holder = new MessageViewHolder(mLayoutInflater.inflate(R.layout.carnival_message_stream_item, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onClearView(RecyclerView.ViewHolder viewHolder) {
        // Intentionally left blank.
    }

    @Override
    public void onItemDismiss(int position, @NonNull RecyclerView recyclerView, @Nullable CoordinatorLayout layout) {
        Debug.v(position);
        // Swiping position 3, for example, removes mMessages[2].
        int index = position - 1;
        final Message message = mMessages.remove(index);
        // The context is captured now because the deletion may run later, when the snackbar is
        // dismissed.
        final Context context = recyclerView.getContext();

        // Indicate that an item has been removed from the adapter.
        notifyItemRemoved(position);

        // Indicate that the header text has changed.
        notifyItemChanged(0);

        // With a layout, the deletion is held back until the snackbar goes away, so undo can
        // restore the message. Without a layout, the message is deleted at once and there is no
        // undo.
        if (layout != null) {
            Snackbar.make(layout, mContext.getResources().getString(R.string.carnival_message_deleted), Snackbar.LENGTH_LONG)
                    .setAction(mContext.getResources().getString(R.string.action_undo), (View view) -> {
                        // Undo puts the message back at the same index and position. This relies
                        // on the list not having changed since the swipe.
                        Debug.v();

                        // Insert the message back to the adapter.
                        mMessages.add(index, message);

                        // Indicate that an item has been inserted into the adapter.
                        notifyItemInserted(position);

                        // Indicate that the header text has changed.
                        notifyItemChanged(0);

                        // Scroll the recycler to the restored item.
                        recyclerView.getLayoutManager().scrollToPosition(position);
                    })
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            // Delete the message unless the undo action dismissed the snackbar.
                            Debug.v("event: %s", event);
                            // Any dismissal other than pressing undo commits the deletion,
                            // including a timeout, a swipe, or being replaced by another snackbar.
                            if (Snackbar.Callback.DISMISS_EVENT_ACTION != event) {
                                CarnivalHelper.deleteMessage(context, message);
                            }
                        }
                    })
                    .show();
        } else {
            CarnivalHelper.deleteMessage(context, message);
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Intentionally left blank.
    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
        // Intentionally left blank.
    }

    /**
     * Updates the available messages in the list and notifies the adapter that the underlying
     * dataset has changed.
     *
     * @param messages the latest list of Carnival messages in the stream to display.
     */
    public void updateMessages(@NonNull ArrayList<Message> messages) {
        Debug.v();
        // Replacing the list also changes the header count, so the whole dataset is refreshed.
        mMessages = messages;

        // We're updating the entire list, just notify that the entire dataset has changed.
        notifyDataSetChanged();
    }

    /**
     * A {@link RecyclerView.ViewHolder} sub-class representing the header text
     * at the top of the message stream.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerTextView = itemView.findViewById(R.id.title_header);
        }
    }

    /**
     * A {@link RecyclerView.ViewHolder} sub-class representing a message in the
     * Carnival message stream.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView titleTextView;
        TextView timeTextView;
        TextView unreadIndicatorView;
        ImageView mediaImageView;

        MessageViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            titleTextView = itemView.findViewById(R.id.title_text_view);
            timeTextView = itemView.findViewById(R.id.time_text_view);
            unreadIndicatorView = itemView.findViewById(R.id.unread_indicator_view);
            mediaImageView = itemView.findViewById(R.id.media_image_view);
        }
    }
}
