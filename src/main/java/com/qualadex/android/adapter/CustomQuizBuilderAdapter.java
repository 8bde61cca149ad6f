/*
 * Lets the user tick categories for a custom quiz and then saves the quiz. setData flattens the
 * top-level entries and their sub-categories into the row list that the view types and holders
 * read by position, and the ticks are written straight into those CategoryInfo objects. Ticking a
 * top-level category copies the tick to its owned sub-categories and redraws them, and each change
 * calls back so the caller can update its start button. createCustomQuiz reads the ticks from the
 * top-level entries, gathers the ticked categories' flashcards, inserts a user_quizzes row through
 * the content resolver and finishes the activity with the new id.
 */
package com.qualadex.android.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.SubmitButtonStateCallback;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.Listable;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The category picker of the custom quiz builder: section titles, then each category with its
 * sub-categories below it. Only owned categories can be ticked; ticking a category ticks its
 * sub-categories too. The selection is kept in the fragment's own CategoryInfo objects.
 */
public class CustomQuizBuilderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The new quiz's id in the result of the builder's activity. */
    public static final String KEY_USER_QUIZ_ID = "key_user_quiz_id";

    /**
     * These numbers belong to this adapter alone and do not match those of CategoriesItemAdapter.
     */
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_CATEGORY = 1;
    private static final int VIEW_TYPE_SUBCATEGORY = 2;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private SubmitButtonStateCallback mSubmitButtonStateCallback;
    /**
     * The list passed to setData, stored as is; its entries carry the ticks, so the caller sees
     * them too.
     */
    private ArrayList<CategoryInfo> mData = new ArrayList<>();
    // The rows in display order: sections, categories and sub-categories, flattened.
    private ArrayList<CategoryInfo> mRows = new ArrayList<>();

    public CustomQuizBuilderAdapter(@NonNull Context context) {
        Debug.v();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setSubmitButtonStateCallback(@Nullable SubmitButtonStateCallback submitButtonStateCallback) {
        mSubmitButtonStateCallback = submitButtonStateCallback;
    }

    public void setData(@NonNull ArrayList<CategoryInfo> data) {
        Debug.v("data: %d", data.size());
        mData = data;
        mRows = new ArrayList<>();
        // Example: [section S, A with a1 and a2, B] becomes the rows [S, A, a1, a2, B]; a
        // category's sub-categories sit right below it, which the tick handler relies on.
        for (CategoryInfo categoryInfo : data) {
            mRows.add(categoryInfo);
            for (Listable subcategoryInfo : categoryInfo.subcategoryInfos) {
                mRows.add((CategoryInfo) subcategoryInfo);
            }
        }
        notifyDataSetChanged();
    }

    private void updateSubmitButtonState() {
        if (mSubmitButtonStateCallback != null) {
            mSubmitButtonStateCallback.updateSubmitButtonState();
        }
    }

    /**
     * Saves a quiz of every flashcard in the ticked categories as the user's, and ends the
     * builder's activity with the quiz's id.
     *
     * @param view the start button; it stays disabled while the quiz is made, so one tap makes one quiz.
     */
    public void createCustomQuiz(@NonNull View view) {
        Debug.v();
        // Disabled first; every path that does not finish the activity enables it again, except
        // when mContext is not an Activity.
        view.setEnabled(false);
        // Sets keep first-seen order and drop duplicates.
        LinkedHashSet<Integer> categoryIds = new LinkedHashSet<>();
        ArrayList<String> names = new ArrayList<>();
        for (CategoryInfo categoryInfo : mData) {
            if (categoryInfo instanceof CategoriesSection) {
                continue;
            }
            if (categoryInfo.selected) {
                categoryIds.add(categoryInfo.getModel().getId());
                names.add(categoryInfo.getModel().getName());
            }
            for (Listable listable : categoryInfo.subcategoryInfos) {
                CategoryInfo subcategoryInfo = (CategoryInfo) listable;
                if (subcategoryInfo.selected) {
                    categoryIds.add(subcategoryInfo.getModel().getId());
                    // A ticked sub-category is named only when its parent is not. Example: ticked
                    // A with ticked a1, plus ticked b1 under unticked B, gives the ids {A, a1, b1}
                    // and the name "A, b1".
                    if (!categoryInfo.selected) {
                        names.add(subcategoryInfo.getModel().getName());
                    }
                }
            }
        }
        // A flashcard shared by several categories is listed once.
        LinkedHashSet<Integer> flashcardIds = new LinkedHashSet<>();
        for (int categoryId : categoryIds) {
            for (FlashcardAsset flashcardAsset : AssetHelper.loadFlashcards(mContext, categoryId, false)) {
                flashcardIds.add(flashcardAsset.getId());
            }
        }
        Debug.v("categories: %s, flashcards: %d", categoryIds, flashcardIds.size());
        // With nothing ticked, or only categories without flashcards, the user is told and can try
        // again.
        if (flashcardIds.isEmpty()) {
            Toast.makeText(mContext, R.string.custom_quiz_no_flashcards, Toast.LENGTH_LONG).show();
            view.setEnabled(true);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("user_id", UserHelper.getActiveUser(mContext));
        values.put("name", TextUtils.join(", ", names));
        // The first id in tick order, which is the first ticked entry in display order.
        values.put("category_id", categoryIds.iterator().next());
        // Stored as a bracketed list, e.g. ids 4, 9 and 15 give "[4,9,15]".
        values.put("flashcard_ids", "[" + TextUtils.join(",", flashcardIds) + "]");
        // Seconds since the epoch, not milliseconds.
        values.put("created_at", System.currentTimeMillis() / 1000);
        Uri uri = mContext.getContentResolver().insert(DatabaseContract.buildTableUri("user_quizzes"), values);
        // A null uri means no row was inserted; the button is enabled for another try.
        if (uri == null) {
            view.setEnabled(true);
            return;
        }
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            // The new row's id is the last segment of the returned uri, which must be numeric or
            // parseInt throws.
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra(KEY_USER_QUIZ_ID, Integer.parseInt(uri.getLastPathSegment())));
            activity.finish();
        }
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public int getItemViewType(int position) {
        CategoryInfo categoryInfo = mRows.get(position);
        if (categoryInfo instanceof CategoriesSection) {
            return VIEW_TYPE_SECTION;
        }
        // Any row that is neither a section nor a top-level entry is a sub-category; contains
        // compares with equals and scans the whole list.
        return mData.contains(categoryInfo) ? VIEW_TYPE_CATEGORY : VIEW_TYPE_SUBCATEGORY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SECTION) {
            return new SectionViewHolder(mLayoutInflater.inflate(R.layout.category_row_section, parent, false));
        }
        View view = mLayoutInflater.inflate(R.layout.custom_quiz_builder_item, parent, false);
        if (viewType == VIEW_TYPE_SUBCATEGORY) {
            // Sub-category rows are indented by tripling the start padding, e.g. 16px becomes
            // 48px.
            view.setPaddingRelative(view.getPaddingStart() * 3, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        }
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderBinder) holder).bind();
    }

    class SectionViewHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        TextView section;

        SectionViewHolder(View view) {
            super(view);
            section = view.findViewById(R.id.section);
        }

        @Override
        public void bind() {
            section.setText(((CategoriesSection) mRows.get(getAdapterPosition())).getTitle());
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements ViewHolderBinder {
        CheckBox checkBox;

        CategoryViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkbox);
        }

        @Override
        public void bind() {
            final CategoryInfo categoryInfo = mRows.get(getAdapterPosition());
            // Cleared before setChecked, or the previous row's listener would fire for this row
            // and change its tick.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setText(categoryInfo.getModel().getName());
            checkBox.setChecked(categoryInfo.selected);
            // Locked categories cannot go into a quiz.
            checkBox.setEnabled(categoryInfo.isPurchased());
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                categoryInfo.selected = isChecked;
                // Only a top-level category passes its tick down; unticking a sub-category leaves
                // its parent ticked.
                if (mData.contains(categoryInfo)) {
                    for (Listable subcategoryInfo : categoryInfo.subcategoryInfos) {
                        // Locked sub-categories keep their state.
                        if (subcategoryInfo.isPurchased()) {
                            ((CategoryInfo) subcategoryInfo).selected = isChecked;
                        }
                    }
                    // The sub-category rows follow this one directly, so the range starts one
                    // below it. The refresh is posted so that it runs after this callback returns
                    // and not while the checkbox is still dispatching its change.
                    buttonView.post(() -> notifyItemRangeChanged(getAdapterPosition() + 1, categoryInfo.subcategoryInfos.size()));
                }
                // Runs on every tick change, sub-category ones included.
                updateSubmitButtonState();
            });
        }
    }
}
