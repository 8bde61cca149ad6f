/*
 * Shows a single tappable card for one navigation item on a reference-style home screen. The card
 * has an icon tinted with the item's colour, or a colour strip when no icon resource exists, plus
 * the item name at a configurable size and a lock when the item is not purchased. Tapping opens
 * the item if purchased, otherwise the upgrade screen.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.NavigationItemAsset;

public class HomeReferenceSectionFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The asset goes into the arguments, so the fragment gets it back after recreation.
     */
    public static HomeReferenceSectionFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        HomeReferenceSectionFragment fragment = new HomeReferenceSectionFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void updateView(final int type) {
        Debug.v();
    }

    @Override
    public void onClick(View view) {
        Debug.v();
        // Purchased items navigate straight to their screen. mContext is cast to Activity, so this
        // fragment must be hosted in one. Otherwise the upgrade screen opens with a source string
        // formatted with the item id.
        if (mNavigationItemAsset.isPurchased()) {
            FragmentFactory.setFragment(
                    (Activity) mContext,
                    mNavigationItemAsset);
        } else {
            // Show upgrade screen.
            FragmentFactory.showUpgradeScreen(
                    mContext,
                    mContext.getString(
                            R.string.property_upgrade_screen_source_home_screen_nav_item_header_x,
                            mNavigationItemAsset.getId()
                    ));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        mView = inflater.inflate(R.layout.home_reference_section_view, container, false);

        View card = mView.findViewById(R.id.card_view);
        card.setOnClickListener(this);

        ImageView navIcon = mView.findViewById(R.id.img_nav_icon);
        View navCardColor = mView.findViewById(R.id.card_color);

        int color = Utils.getNavigationItemColor(mContext, mNavigationItemAsset);

        int iconId = Utils.getResourceDrawableFromString(mContext,"nav_icon_" + mNavigationItemAsset.getNavigationIconId());
        // Zero means no drawable named "nav_icon_" plus the icon id exists.
        if (iconId != 0) {
            Drawable icon = ContextCompat.getDrawable(mContext, iconId);
            if (icon != null) {
                // mutate gives this drawable its own state, so the tint does not spread to other
                // users of the same resource.
                icon.mutate();
                icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
            navIcon.setImageDrawable(icon);
            // Hide color view.
            navCardColor.setVisibility(View.GONE);
        } else {
            // Without an icon, the colour view is filled and the card gets a left margin of
            // global_padding_large.
            Debug.v("Color: %s", color);
            navIcon.setVisibility(View.GONE);
            navCardColor.setBackgroundColor(color);
            ((FrameLayout.LayoutParams) card.getLayoutParams()).leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.global_padding_large);
        }

        // Get default font size in sp taking into account device pixel densities.
        float defaultSize = (mContext.getResources().getDimension(R.dimen.text_size_14) /
                mContext.getResources().getDisplayMetrics().density);

        // Check to see if title font size is overridden.
        float titleFontSize =  AssetHelper.loadProductVar(mContext,
                mContext.getString(R.string.card_title_font_size), defaultSize);

        // Display the title of the navigation item.
        TextView title = mView.findViewById(R.id.title);
        title.setLines(1);
        title.setText(mNavigationItemAsset.getName());
        // setTextSize(float) takes sp, which is why defaultSize was divided by density; for
        // example, 42px at density 3.0 gives 14.
        title.setTextSize(titleFontSize);

        View lock = mView.findViewById(R.id.img_lock);
        // If the item is not purchased lock it.
        lock.setVisibility(mNavigationItemAsset.isPurchased() ? View.GONE : View.VISIBLE);

        return mView;
    }
}
