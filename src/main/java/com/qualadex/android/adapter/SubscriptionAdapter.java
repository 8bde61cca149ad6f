/*
 * The screen passes plans in through setPurchaseOrderAssets and hears about choices through
 * Actions. Each holder recomputes the subscribed state from the plan's receipt on every bind.
 * After a receipt appears on a plan already held, notifyDataSetUpdated is enough to move the
 * current-plan mark.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.PurchaseOrderAsset;

import java.util.ArrayList;

/**
 * The plan cards of the subscription screen. A plan with a purchase receipt is the one subscribed
 * and cannot be chosen again; a tap on any other plan chooses it.
 */
public class SubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Told which plan the user chose.
     */
    public interface Actions {

        /**
         * Only called for plans without a purchase receipt, since subscribed cards get no click
         * listener.
         */
        void onPurchaseOrderSelected(@NonNull PurchaseOrderAsset purchaseOrderAsset);
    }

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private Actions mActions;
    /**
     * Held by reference, so changes to these same plan objects show after notifyDataSetUpdated.
     */
    private ArrayList<PurchaseOrderAsset> mPurchaseOrderAssets = new ArrayList<>();

    public SubscriptionAdapter(@NonNull Context context, @NonNull Actions actions) {
        Debug.v();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mActions = actions;
    }

    public void setPurchaseOrderAssets(@NonNull ArrayList<PurchaseOrderAsset> purchaseOrderAssets) {
        Debug.v("purchaseOrderAssets: %d", purchaseOrderAssets.size());
        // The list is not copied; the caller keeps ownership of it.
        mPurchaseOrderAssets = purchaseOrderAssets;
        notifyDataSetChanged();
    }

    /**
     * Redraws the cards after the plans themselves changed (e.g. a plan became subscribed).
     */
    public void notifyDataSetUpdated() {
        Debug.v();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mPurchaseOrderAssets.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PurchaseOrderViewHolder(mLayoutInflater.inflate(R.layout.subscription_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderBinder) holder).bind();
    }

    class PurchaseOrderViewHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        TextView name;
        TextView status;

        PurchaseOrderViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            status = view.findViewById(R.id.status);
        }

        @Override
        public void bind() {
            final PurchaseOrderAsset purchaseOrderAsset = mPurchaseOrderAssets.get(getAdapterPosition());
            // Receipt presence alone decides the state; if several plans carry receipts, each
            // shows as current.
            final boolean subscribed = purchaseOrderAsset.getPurchaseReceipt() != null;
            name.setText(purchaseOrderAsset.getName());
            status.setText(subscribed ? R.string.subscription_current_plan : R.string.subscription_choose_plan);
            // Disabling the card marks the subscribed plan as not selectable.
            itemView.setEnabled(!subscribed);
            // The listener is cleared explicitly because holders are recycled; otherwise a card
            // reused for the subscribed plan could keep an earlier plan's click.
            itemView.setOnClickListener(subscribed ? null : v -> mActions.onPurchaseOrderSelected(purchaseOrderAsset));
        }
    }
}
