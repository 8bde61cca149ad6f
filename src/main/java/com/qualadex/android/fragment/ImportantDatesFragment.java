package com.qualadex.android.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * A fragment for entering the graduation status, the graduation date and the exam date.
 */
public class ImportantDatesFragment extends BaseFragment {

    //region Fields

    public static final int NEW_USER_ONBOARDING_SOURCE = 505;

    private TextInputLayout mDateInputHolder;
    private TextInputEditText mDateInput;
    private AlertDialog mDatePickerDialog;
    private DatePicker mDatePicker;
    private Button mActionButton;
    private UserAsset mUserAsset;
    private Calendar mCalendar;

    //endregion Fields

    //region Lifecycle

    /**
     * Creates a new instance of this fragment.
     *
     * @param navigationItemAsset NavigationItemAsset representing this fragment.
     * @return A new instance of fragment ImportantDatesFragment.
     */
    public static ImportantDatesFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();

        ImportantDatesFragment fragment = new ImportantDatesFragment();

        //Set the arguments
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCalendar = Calendar.getInstance();
        // The flag is set as soon as the screen is created, even if the user leaves without
        // saving.
        UserHelper.setAskedForImportantDates(mContext);
        mUserAsset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));

        // An unknown destination tracks nothing. onCreateView then inflates no input and no
        // buttons.
        switch (mNavigationItemAsset.getNavigationDestination()) {
            case "exam_date":
                Analytics.getInstance().trackEvent(R.string.event_viewed_test_date_screen);
                break;
            case "grad_date":
                Analytics.getInstance().trackEvent(R.string.event_viewed_grad_date_screen);
                break;
            case "grad_status":
                Analytics.getInstance().trackEvent(R.string.event_viewed_grad_status_screen);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // All menu items are removed, so this screen shows no options.
        menu.clear();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_important_dates_screen, container, false);

        TextView inputDescription = mView.findViewById(R.id.input_description);

        setupHeader();

        switch (mNavigationItemAsset.getNavigationDestination()) {
            case "exam_date":
                // An extra source of "grad_status" means the user arrived from the graduation
                // status question, so the congratulating text is shown.
                inputDescription.setText("grad_status".equals(mNavigationItemAsset.getExtraSource()) ? R.string.congrats_when_taking_exam : R.string.when_taking_exam);
                setupDateInput(inflater);
                setupAsExamDate();
                break;

            case "grad_date":
                inputDescription.setText(R.string.when_graduate);
                setupDateInput(inflater);
                setupAsGraduationDate();
                break;

            case "grad_status":
                inputDescription.setText(R.string.have_you_graduated);
                setupButtonOptions();
                break;
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Adjust the title for certain flows
        if (NEW_USER_ONBOARDING_SOURCE == mNavigationItemAsset.getExtraInt()) {
            // In onboarding, "welcome" replaces the destination-specific title.
            setToolbarTitle(getString(R.string.welcome));
        } else {
            switch (mNavigationItemAsset.getNavigationDestination()) {
                case "exam_date":
                    setToolbarTitle(getString(R.string.your_exam_date));
                    break;

                case "grad_date":
                    setToolbarTitle(getString(R.string.your_grad_date));
                    break;

                case "grad_status":
                    setToolbarTitle(getString(R.string.your_grad_status));
                    break;
            }
        }
    }

    @Override
    public void updateView(int position) {
    }

    /**
     * Finishes the current activity if an extra source is set, otherwise navigates back.
     */
    private void finishActivity() {
        // A non-null extra source finishes the whole activity. Otherwise only this screen is
        // popped.
        if (mNavigationItemAsset.getExtraSource() != null) {
            ((BaseActivity) mContext).finish();
        } else {
            ((BaseActivity) mContext).onBackPressed();
        }
    }

    //endregion Lifecycle

    //region Setup

    /**
     * Setups up the button options.
     */
    private void setupButtonOptions() {
        View buttonOptionsView = ((ViewStub) mView.findViewById(R.id.button_options_stub)).inflate();
        buttonOptionsView.findViewById(R.id.btn_negative).setOnClickListener(this);
        buttonOptionsView.findViewById(R.id.btn_positive).setOnClickListener(this);
    }

    /**
     * Sets up the date input fields and the DatePickerDialog for it.
     */
    private void setupDateInput(@NonNull LayoutInflater inflater) {
        mDateInputHolder = (TextInputLayout) ((ViewStub) mView.findViewById(R.id.date_input_stub)).inflate();

        //Setup the actual input
        mDateInput = mDateInputHolder.findViewById(R.id.date_input);
        mDateInput.setOnClickListener(this);

        //Setup the save button
        mActionButton = mView.findViewById(R.id.action_button);
        mActionButton.setOnClickListener(this);

        //Grab the DatePicker
        View datePickerView = inflater.inflate(R.layout.dialog_date_picker, null);

        mDatePicker = datePickerView.findViewById(R.id.date_picker);
        // The day spinner is found through the platform's internal id name "day", so this depends
        // on the framework's DatePicker layout.
        mDatePicker.findViewById(getResources().getIdentifier("day", "id", "android")).setVisibility(View.GONE); //This is apparently the only way to hide the day spinner
        // The earliest pickable time is 60000 ms before now. Past months cannot be chosen, but the
        // current month stays reachable.
        mDatePicker.setMinDate(System.currentTimeMillis() - 60000L);
        mDatePickerDialog = new AlertDialog.Builder(mContext)
                .setView(datePickerView)
                .setPositiveButton(R.string.submit, (dialog, id) -> {
                    Debug.v("Selected date: Month - %s; Year - %s", mDatePicker.getMonth(), mDatePicker.getYear());
                    // The day spinner is hidden, so the day is always forced to 1. Hour, minute
                    // and second are left as they were when mCalendar was created or loaded, and
                    // they end up in the saved millis.
                    mCalendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), 1);

                    //Now make sure everything is setup properly to view it
                    setDateInput();
                })
                .create();
    }

    /**
     * Sets up the first header in the case this is a new user.
     */
    private void setupHeader() {
        // The header exists only in onboarding. A null or empty first name falls back to the plain
        // welcome text.
        if (NEW_USER_ONBOARDING_SOURCE == mNavigationItemAsset.getExtraInt()) {
            View headerView = ((ViewStub) mView.findViewById(R.id.header_stub)).inflate();

            TextView headerTitle = headerView.findViewById(R.id.title);
            TextView headerSub = headerView.findViewById(R.id.subtitle);
            String name = null;

            if (mUserAsset != null) {
                name = mUserAsset.getFirstName();
            }

            headerTitle.setText(TextUtils.isEmpty(name) ? getString(R.string.welcome) : getString(R.string.welcome_x, name));

            // The flow starting at graduation status asks two questions; any other start asks one.
            headerSub.setText("grad_status".equals(mNavigationItemAsset.getExtraSource()) ? R.string.answer_two_questions_to_begin_study : R.string.answer_one_question_to_begin_study);
        }
    }

    //endregion Setup

    //region Listeners

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_button:
                switch (mNavigationItemAsset.getNavigationDestination()) {
                    case "exam_date":
                        // These are the millis of mCalendar: day 1 of the chosen month, or the
                        // stored value if nothing new was picked.
                        saveTestDate(mCalendar.getTimeInMillis());
                        break;

                    case "grad_date":
                        saveGradDate(mCalendar.getTimeInMillis());
                        break;
                }
                break;

            // The negative answer leads to the graduation date screen. The positive answer leads
            // to the exam date screen, unless that screen is disabled for the product.
            case R.id.btn_negative:
                openDateInputScreen("grad_date");
                break;

            case R.id.btn_positive:
                // When this product flag is true, a positive answer ends the flow with no date
                // asked.
                if (AssetHelper.loadProductVar(mContext, getString(R.string.disable_test_date_screen), false)) {
                    finishActivity();
                } else {
                    openDateInputScreen("exam_date");
                }
                break;

            case R.id.date_input:
                mDatePickerDialog.show();
                break;
        }
    }

    //endregion Listeners

    //region DateInput

    /**
     * Sets up and configures the date input data.
     */
    private void setDateInput() {
        //If the date input is empty, setup the box mode, typeface and font size before adding the first date
        if (TextUtils.isEmpty(mDateInput.getText())) {
            mDateInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_16));
            mDateInput.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            mDateInputHolder.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        }

        mDateInput.setText(DateFormatUtils.format(mCalendar, "MMMM yyyy"));
        // The save button is made visible only here, so a save always uses a month that was loaded
        // or picked.
        mActionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the date input views for grad dates.
     */
    private void setupAsGraduationDate() {
        mDateInput.setHint(R.string.graduation_date);
        // YEAR_IN_MILLIS is 365 days, so 4 years here is 1460 days, ignoring leap days.
        mDatePicker.setMaxDate(System.currentTimeMillis() + 4 * DateUtils.YEAR_IN_MILLIS); //We'll allow them to select 4 years into the future

        //Now show them any dates they may have already set
        if (mUserAsset != null && mUserAsset.getExpectedGraduationDate() != 0L) {
            mCalendar.setTimeInMillis(mUserAsset.getExpectedGraduationDate());
            setDateInput();
        } else {
            //Default to May, or to December once May has passed
            mCalendar.set(Calendar.MONTH, mCalendar.get(Calendar.MONTH) > Calendar.MAY ? Calendar.DECEMBER : Calendar.MAY);
        }
        // The picker is opened on day 1 of the chosen month. No text is shown yet, because
        // setDateInput is not called when no date is stored.
        mDatePicker.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), 1);
    }

    /**
     * Sets up the date input views for exam dates and pre-populates any date already set.
     */
    private void setupAsExamDate() {
        mDateInput.setHint(R.string.test_date);
        mDatePicker.setMaxDate(System.currentTimeMillis() + 2 * DateUtils.YEAR_IN_MILLIS); //We'll allow them to select 2 years into the future

        //Now show them any dates they may have already set
        if (mUserAsset != null && mUserAsset.getEstimatedTestDate() != 0L) {
            mCalendar.setTimeInMillis(mUserAsset.getEstimatedTestDate());
            // With no stored exam date, the picker is left at its own default date and mCalendar
            // stays at now.
            mDatePicker.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), 1);
            setDateInput();
        }
    }

    /**
     * Opens the fragment for entry of a date.
     *
     * @param navigationDestination The type of fragment to load next - either GRAD or EXAM.
     */
    private void openDateInputScreen(@NonNull String navigationDestination) {
        //Create a new mNavigationItemAsset for this destination
        NavigationItemAsset newNavigationItemAsset = new NavigationItemAsset(mNavigationItemAsset);
        // A new asset is built from the current one, so this fragment's own asset is not changed.
        // Only the destination is replaced.
        newNavigationItemAsset.setNavigationDestination(navigationDestination);
        FragmentFactory.setFragment((BaseActivity) mContext, newNavigationItemAsset);

        //Finally track the event
        final HashMap<String, String> trackingProperties = new HashMap<>();
        // The status is "yes" when heading to the exam date screen and "no" when heading to the
        // graduation date screen.
        trackingProperties.put(
                getString(R.string.property_selected_status),
                getString("exam_date".equals(navigationDestination) ? R.string.yes : R.string.no)
        );

        Analytics.getInstance().trackEvent(R.string.event_selected_grad_status, trackingProperties);
    }

    //endregion DateInput

    //region Saving

    /**
     * Saves the grad date and finishes the activity for the user.
     *
     * @param gradDate The grad date as a long
     */
    private void saveGradDate(long gradDate) {
        //Save the grad date to the user if need be
        if (mUserAsset != null) {
            mUserAsset.setExpectedGraduationDate(gradDate);
            AssetHelper.saveUser(mContext, mUserAsset);
        }

        //Track the saved date
        HashMap<String, String> trackingProperties = new HashMap<>();
        // The event gets month/day/year digits; the attribute below gets the full month name and
        // year.
        trackingProperties.put(mContext.getString(R.string.property_date), DateFormatUtils.format(gradDate, "MM/dd/yyyy"));
        Analytics.getInstance().trackEvent(R.string.event_saved_grad_date, trackingProperties);

        Analytics.getInstance().setCarnivalAttribute(mContext.getString(R.string.property_graduation_date), DateFormatUtils.format(gradDate, "MMMM yyyy"));

        finishActivity();
    }

    /**
     * Saves the test date and finishes the activity for the user.
     *
     * @param testDate The test date as a long
     */
    private void saveTestDate(long testDate) {
        //Save the test date to the user if need be
        if (mUserAsset != null) {
            // The user is saved only when one was loaded. Tracking and finishing happen either
            // way.
            mUserAsset.setEstimatedTestDate(testDate);
            AssetHelper.saveUser(mContext, mUserAsset);
        }

        //Track the saved date
        HashMap<String, String> trackingProperties = new HashMap<>();
        trackingProperties.put(mContext.getString(R.string.property_date), DateFormatUtils.format(testDate, "MM/dd/yyyy"));
        Analytics.getInstance().trackEvent(R.string.event_saved_test_date, trackingProperties);

        Analytics.getInstance().setCarnivalAttribute(mContext.getString(R.string.property_test_date), DateFormatUtils.format(testDate, "MMMM yyyy"));

        finishActivity();
    }

    //endregion Saving

    //region Options Menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Actually tracking the back from the toolbar
                Analytics.getInstance().trackEvent(R.string.event_clicked_onboarding_grad_back);
                break;
        }

        // The event is tracked, but the item is not consumed, so the base class still handles the
        // navigation.
        return super.onOptionsItemSelected(item);
    }

    //endregion Options Menu
}
