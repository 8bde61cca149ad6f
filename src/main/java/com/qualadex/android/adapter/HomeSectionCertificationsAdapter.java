/*
 * setData takes the caller's list and redraws the grid, which has one card type. Each holder binds
 * itself through ViewHolderBinder, reading its item at the current adapter position as a
 * CertificationAsset. A tap builds a one-off navigation item for that certification and gives it
 * to FragmentFactory.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.CertificationAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * The certification cards of the home screen's certifications grid; a tap opens the
 * certification's details.
 */
public class HomeSectionCertificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Typed as Asset, but bind casts every entry to CertificationAsset, so only certifications may
     * be put here.
     */
    private ArrayList<Asset> mData = new ArrayList<>();

    public HomeSectionCertificationsAdapter(@NonNull Context context) {
        Debug.v();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setData(@NonNull ArrayList<Asset> data) {
        Debug.v("data: %d", data.size());
        // The list is kept by reference, not copied, so the caller should not change it without
        // notifying again.
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CertificationViewHolder(mLayoutInflater.inflate(R.layout.home_section_certification_card, parent, false));
    }

    /**
     * The position argument is unused; each holder reads getAdapterPosition itself in bind.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderBinder) holder).bind();
    }

    class CertificationViewHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        TextView title;

        CertificationViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
        }

        @Override
        public void bind() {
            // A non-certification entry makes this cast throw when the card is bound.
            final CertificationAsset certificationAsset = (CertificationAsset) mData.get(getAdapterPosition());
            title.setText(certificationAsset.getDisplayNameAsSpanned());
            itemView.setOnClickListener(v -> {
                // The details screen loads the certification named by the resource id.
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                // The toolbar title is plain text: the display name without its HTML tags.
                navigationItemAsset.setName(certificationAsset.getDisplayNameAsSpanned().toString());
                // Destination, resource id and purchased flag together point the certifications
                // screen at this one certification.
                navigationItemAsset.setNavigationDestination("certifications");
                navigationItemAsset.setResourceId(certificationAsset.getId());
                // Marked as owned, in the same way the recent searches mark an owned item before
                // opening it.
                navigationItemAsset.setPurchased(true);
                // The context must be an Activity; any other context makes this cast throw on tap.
                FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
            });
        }
    }
}
