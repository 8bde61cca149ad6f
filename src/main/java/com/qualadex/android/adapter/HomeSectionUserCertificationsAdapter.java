/*
 * Binds a list of user certifications to home-screen cards, choosing one of three layouts from
 * each item's certification state (1, 2 or 3). setData replaces the list, recounts the available
 * questions for states 2 and 3, and refreshes the whole list. onCreateViewHolder picks a holder by
 * state, and onBindViewHolder calls that holder's bind. bind reads the item at the holder's
 * position and fills the card using the shared title, progress and badge helpers. Clicking a state
 * 2 or 3 card opens the certification screen, while clicking a state 1 card shows a dialog with a
 * contact action; both paths cast the context to Activity.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.App;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.CertificationAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserCertificationAsset;
import com.qualadex.android.ui.ProgressRing;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Adapter that populates a certification section of the home screen with the user certifications data
 */
public class HomeSectionUserCertificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The context resolves resources and strings, and it is cast to Activity for navigation and
     * the support email intent, so it must be an Activity.
     */
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Title text size passed to TextView.setTextSize(float), which reads the value in scaled
     * pixels.
     */
    private float mCardTitleFontSize;

    /**
     * Every entry is cast to UserCertificationAsset in setData, getItemViewType and bind, so any
     * other Asset type throws ClassCastException.
     */
    private ArrayList<Asset> mData = new ArrayList<>();

    /**
     * Cached total, recomputed only inside setData.
     */
    private int mNumberOfAvailableQuestions = 0;

    public HomeSectionUserCertificationsAdapter(@NonNull Context context) {
        Debug.v();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // Converts the dimension from pixels back to a density-independent number, for example 48
        // px at density 3 gives 16.
        mCardTitleFontSize = mContext.getResources().getDimension(R.dimen.text_size_16)
                / mContext.getResources().getDisplayMetrics().density;
        // A product variable can override the size, and the computed size is passed as the
        // default.
        mCardTitleFontSize = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.card_title_font_size),
                mCardTitleFontSize);
    }

    /** Returns progress percentage calculated from current number of credits and minimum credits required, or 0 if no credits are required */
    private float getProgress(@NonNull UserCertificationAsset userCertificationAsset) {
        CertificationAsset certificationAsset = userCertificationAsset.getCertificationAsset();
        int minimumCreditsRequired = certificationAsset.getMinimumCreditsRequired();
        // The float cast prevents integer division: 3 earned of 12 required gives 0.25 * 100 = 25,
        // where int division would give 0. A required count of zero or less returns 0 and avoids
        // dividing by zero. Earning more than required yields a value above 100.
        return minimumCreditsRequired > 0
            ? (((float) userCertificationAsset.getNumberOfEarnedCredits() / minimumCreditsRequired) * 100)
            : 0;
    }

    /** Returns progress text built from the earned and the minimum required credits */
    private String getProgressText(@NonNull UserCertificationAsset userCertificationAsset) {
        CertificationAsset certificationAsset = userCertificationAsset.getCertificationAsset();
        // Formats both counts into progress_x_x, for example "3" and "12".
        return mContext.getResources().getString(R.string.progress_x_x,
            String.valueOf(userCertificationAsset.getNumberOfEarnedCredits()),
            String.valueOf(certificationAsset.getMinimumCreditsRequired()));
    }

    /**
     * Builds a navigation item whose destination is internal_user_certification and whose resource
     * id is this user certification's id, then hands it to FragmentFactory with the context cast
     * to Activity.
     */
    private void openUserCertification(@NonNull UserCertificationAsset userCertificationAsset) {
        Debug.v();
        NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
        navigationItemAsset.setName(userCertificationAsset.getCertificationAsset().getDisplayNameAsSpanned().toString());
        navigationItemAsset.setNavigationDestination("internal_user_certification");
        navigationItemAsset.setResourceId(userCertificationAsset.getId());
        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset);
    }

    private void setCertificationTitle(@NonNull TextView title, @NonNull UserCertificationAsset userCertificationAsset) {
        title.setTextSize(mCardTitleFontSize);
        title.setText(userCertificationAsset.getCertificationAsset().getDisplayNameAsSpanned());
    }

    private void setNotificationView(@NonNull TextView notificationText, @NonNull UserCertificationAsset userCertificationAsset) {
        Debug.v();
        // The badge count is the size of the available questions list. At 0 the badge is hidden,
        // although its text is still set.
        int numberOfNotifications = userCertificationAsset.getAvailableQuestions().size();
        notificationText.setVisibility(numberOfNotifications > 0 ? View.VISIBLE : View.GONE);
        notificationText.setText(String.valueOf(numberOfNotifications));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The certification state doubles as the view type: 1 is unstarted, 2 is in progress and 3
        // is completed.
        return ((UserCertificationAsset) mData.get(position)).getUserCertificationState();
    }

    /** Returns the combined number of available questions for all user certifications in the in-progress and completed states */
    public int getNumberOfAvailableQuestions() {
        return mNumberOfAvailableQuestions;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Debug.v("position: %d", position);

        // Holders created for unknown view types do not implement ViewHolderBinder, so nothing is
        // bound for them.
        if (holder instanceof ViewHolderBinder) {
            ((ViewHolderBinder) holder).bind();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any state other than 1, 2 or 3 falls through to a blank placeholder view.
        switch (viewType) {
            case 1:
                return new UnstartedViewHolder(mLayoutInflater.inflate(R.layout.home_section_user_certification_unstarted, parent, false));

            case 2:
                return new InProgressViewHolder(mLayoutInflater.inflate(R.layout.home_section_user_certification_in_progress, parent, false));

            case 3:
                return new CompletedViewHolder(mLayoutInflater.inflate(R.layout.home_section_user_certification_completed, parent, false));
        }

        // Empty holder for unknown view types
        return new RecyclerView.ViewHolder(new View(mContext)) {};
    }

    public void setData(@NonNull ArrayList<Asset> data) {
        Debug.v();
        // Keeps the caller's list reference rather than a copy, so later changes the caller makes
        // to it are not reflected in the cached question count.
        mData = data;

        // Refresh number of available questions
        int newNumberOfAvailableQuestions = 0;
        // The raw double cast lets the list be iterated as UserCertificationAsset; each element is
        // cast as it is read.
        for (UserCertificationAsset userCertificationAsset : (ArrayList<UserCertificationAsset>) (ArrayList) mData) {
            int state = userCertificationAsset.getUserCertificationState();

            // Unstarted certifications are excluded. For example, a state 2 item with 4 questions,
            // a state 3 item with 1 and a state 1 item with 5 give a total of 5.
            if (state == 2 || state == 3) {
                newNumberOfAvailableQuestions += userCertificationAsset.getAvailableQuestions().size();
            }
        }
        mNumberOfAvailableQuestions = newNumberOfAvailableQuestions;

        // The whole list is replaced, so every row is rebound.
        notifyDataSetChanged();
    }

    class UnstartedViewHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        TextView title;

        UnstartedViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
        }

        @Override
        public void bind() {
            final UserCertificationAsset userCertificationAsset = (UserCertificationAsset) mData.get(getAdapterPosition());

            setCertificationTitle(title, userCertificationAsset);

            // Unstarted cards do not navigate; a click explains the certification is locked and
            // offers contact.
            itemView.setOnClickListener(v -> {
                // Product variables can override the title and subtitle. The default subtitle
                // embeds the product email address.
                String alertTitle = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.certification_locked_alert_title),
                    mContext.getString(R.string.your_certifications_not_registered));
                String alertSubtitle = AssetHelper.loadProductVar(mContext, mContext.getString(R.string.certification_locked_alert_subtitle),
                    mContext.getString(R.string.for_assistance_contact_us_x, App.getInstance(mContext).getProductEmail()));
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle(alertTitle)
                    .setMessage(alertSubtitle)
                    .setPositiveButton(R.string.contact_us, (di, i) -> {
                        String productName = App.getInstance(mContext).getProductName();
                        // The support email's subject and body both include the product name.
                        new Utils.SupportEmailIntentBuilder((Activity) mContext)
                            .setSubject(mContext.getString(R.string.register_certifications, productName))
                            .setBody(mContext.getString(R.string.need_assistance_registering_certifications, productName))
                            .startIntent();
                    })
                    .create();
                dialog.show();
            });
        }
    }

    class InProgressViewHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        TextView title;
        TextView nextDelivery;
        ProgressRing progressRing;
        TextView progressNumber;
        TextView notificationText;

        InProgressViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            nextDelivery = view.findViewById(R.id.next_delivery);
            progressRing = view.findViewById(R.id.progress_ring);
            progressNumber = view.findViewById(R.id.progress_number);
            notificationText = view.findViewById(R.id.notification_text);
        }

        @Override
        public void bind() {
            final UserCertificationAsset userCertificationAsset = (UserCertificationAsset) mData.get(getAdapterPosition());

            setCertificationTitle(title, userCertificationAsset);

            // A delivery date of 0 hides the line, but the text is formatted regardless.
            // Formatting uses UTC with the device's default locale, so the weekday and month names
            // follow the device language.
            nextDelivery.setVisibility(userCertificationAsset.getNextQuestionsDeliveryDate() == 0 ? View.GONE : View.VISIBLE);
            nextDelivery.setText(DateFormatUtils.format(userCertificationAsset.getNextQuestionsDeliveryDate(), "EEEE, MMM d", TimeZone.getTimeZone("UTC"), Locale.getDefault()));
            progressRing.setInitialValue(0);
            // Ring progress is the percentage from getProgress, which can be 0 or exceed 100.
            progressRing.setProgress(getProgress(userCertificationAsset));
            progressNumber.setText(getProgressText(userCertificationAsset));
            setNotificationView(notificationText, userCertificationAsset);

            // The listener captures the item bound at this moment, and each rebind replaces it.
            itemView.setOnClickListener(v -> openUserCertification(userCertificationAsset));
        }
    }

    /**
     * The completed card shows the credit text and badge but has no progress ring or delivery
     * date.
     */
    class CompletedViewHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        TextView title;
        TextView progressNumber;
        TextView notificationText;

        CompletedViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            progressNumber = view.findViewById(R.id.progress_number);
            notificationText = view.findViewById(R.id.notification_text);
        }

        @Override
        public void bind() {
            final UserCertificationAsset userCertificationAsset = (UserCertificationAsset) mData.get(getAdapterPosition());

            setCertificationTitle(title, userCertificationAsset);
            progressNumber.setText(getProgressText(userCertificationAsset));
            setNotificationView(notificationText, userCertificationAsset);

            itemView.setOnClickListener(v -> openUserCertification(userCertificationAsset));
        }
    }
}
