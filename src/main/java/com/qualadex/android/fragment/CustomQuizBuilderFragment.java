/*
 * Lets the user pick categories and subcategories for a custom quiz, and enables the start button
 * only while something is selected. A CustomQuizBuilderLoader started in onActivityCreated
 * delivers a CategoryInfo list, which is stored and passed to the adapter by updateView. The
 * fragment registers itself as the adapter's SubmitButtonStateCallback; its
 * updateSubmitButtonState scans the stored list to set the button's enabled state. Clicking the
 * button asks the adapter to create the quiz. A shared recycler layout is reused, with its
 * lbl_flip button relabelled as the start button and the previous and next buttons hidden.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.adapter.CustomQuizBuilderAdapter;
import com.qualadex.android.loader.CustomQuizBuilderLoader;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.RecyclerViewListDivider;

import java.util.ArrayList;

public class CustomQuizBuilderFragment extends BaseFragment implements SubmitButtonStateCallback {

    private static final int LOADER_CUSTOM_QUIZZES_BUILDER = 100;

    /**
     * Starts as an empty list, so the button-state scan in onCreateView finds nothing and disables
     * the button before data arrives.
     */
    private ArrayList<CategoryInfo> mCategoryData = new ArrayList<>();
    private CustomQuizBuilderAdapter mAdapter;

    private Button mStartQuizButton;

    public static CustomQuizBuilderFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        CustomQuizBuilderFragment fragment = new CustomQuizBuilderFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLoaderManager.initLoader(LOADER_CUSTOM_QUIZZES_BUILDER, null, this);
    }

    @Override
    public void onClick(View v) {
        Debug.v();

        switch (v.getId()) {
            case R.id.lbl_flip: {
                // The clicked button view is passed to the adapter.
                mAdapter.createCustomQuiz(v);
                break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        // Set custom title
        setToolbarTitle(mContext.getString(R.string.custom_quiz_builder));

        // Set adapter
        mAdapter = new CustomQuizBuilderAdapter(mContext);
        // The fragment is registered here, before onCreateView, so the adapter can call back for
        // button-state updates.
        mAdapter.setSubmitButtonStateCallback(this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Debug.v();
        switch (id) {
            case LOADER_CUSTOM_QUIZZES_BUILDER:
                return new CustomQuizBuilderLoader(mContext, mNavigationItemAsset);
            default:
                return super.onCreateLoader(id, args);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Debug.v();

        // Load fragment layout
        mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        // Load recycler view
        RecyclerView recyclerView = mView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new RecyclerViewListDivider(mContext));
        recyclerView.setAdapter(mAdapter);

        // Show start custom quiz button
        mStartQuizButton = mView.findViewById(R.id.lbl_flip);
        mStartQuizButton.setText(R.string.start_your_quiz);
        mStartQuizButton.setAllCaps(false);
        mStartQuizButton.setOnClickListener(this);
        // Runs only after mStartQuizButton is assigned, because it calls setEnabled on it.
        updateSubmitButtonState();

        // Show navigation buttons but hide previous/next buttons
        mView.findViewById(R.id.navigation_buttons).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.btn_previous).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_next).setVisibility(View.GONE);

        return mView;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Debug.v();
        switch (loader.getId()) {
            case LOADER_CUSTOM_QUIZZES_BUILDER:
                // The stored list is replaced, not merged, and then handed to the adapter through
                // updateView.
                mCategoryData = (ArrayList<CategoryInfo>) data;
                updateView(LOADER_CUSTOM_QUIZZES_BUILDER);
                break;
            default:
                super.onLoadFinished(loader, data);
                break;
        }
    }

    @Override
    public void submitAnswers() {
        Debug.v();
    }

    @Override
    public void updateSubmitButtonState() {

        // Becomes true as soon as any category or subcategory is selected. The break checks run
        // before each assignment so a later unselected entry cannot overwrite a true. Example: A
        // unselected with subs x unselected and y selected, then B: A gives false, x false, y
        // true, and the scan stops at B.
        boolean enabled = false;

        // Loop through categories
        for (CategoryInfo categoryInfo : mCategoryData) {
            if (enabled) {
                // Finished checking for enabling buttons
                break;
            }
            // Check if category is selected
            enabled = categoryInfo.selected;
            // Loop through sub-categories until we find a selected sub-category
            for (Object subCategoryInfo : categoryInfo.subcategoryInfos) {
                if (enabled) {
                    // Finished checking for enabling buttons
                    break;
                }
                // The subcategory entries are cast to CategoryInfo one by one.
                enabled = ((CategoryInfo) subCategoryInfo).selected;
            }
        }

        // An empty list leaves enabled false.
        mStartQuizButton.setEnabled(enabled);
    }

    @Override
    public void updateView(int mode) {
        Debug.v();
        // The null check covers calls made before onCreate has created the adapter.
        if (mAdapter != null) {
            mAdapter.setData(mCategoryData);
        }
    }

}
