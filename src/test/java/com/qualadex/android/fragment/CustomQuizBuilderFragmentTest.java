/*
 * Starts the quiz builder the way the home's custom-quiz section does:
 * FragmentFactory.startQuizBuilderActivityForResults with seeded item 14, then builds the started
 * ViewActivity from the intent it captured. The test ticks a category and taps lbl_flip, then
 * checks that the builder finishes with RESULT_OK and a quiz id whose user_quizzes row holds the
 * quiz name and flashcard ids. checkBox is package-visible and is reused by HomeFragmentTest.
 */
package com.qualadex.android.fragment;

import static com.qualadex.android.fragment.TopicsListFragmentTest.seedItem;
import static com.qualadex.android.fragment.TopicsListFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.adapter.CustomQuizBuilderAdapter;
import com.qualadex.android.provider.DatabaseContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The custom quiz builder as the home's custom-quiz section starts it: ticking categories, and
 * building a quiz stores it and returns its id.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomQuizBuilderFragmentTest {

    /**
     * Waits until rows exist, then scans only the rows laid out as children for a checkbox whose
     * text equals the name; rows with no checkbox are skipped, and no match throws an
     * AssertionError.
     */
    static CheckBox checkBox(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox checkBox = list.getChildAt(i).findViewById(R.id.checkbox);
            if (checkBox != null && name.equals(checkBox.getText().toString())) {
                return checkBox;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void buildingAQuizStoresItAndReturnsItsId() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentFactory.startQuizBuilderActivityForResults(home, seedItem(14));
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The request code lets the launching activity recognise the builder's result.
        assertEquals(FragmentFactory.REQUEST_CODE_QUIZ_BUILDER, started.requestCode);
        ViewActivity builder = Robolectric.buildActivity(ViewActivity.class, started.intent).setup().get();

        assertEquals(builder.getString(R.string.custom_quiz_builder), String.valueOf(builder.getSupportActionBar().getTitle()));
        // Locked decks cannot go into a quiz; nothing ticked, nothing to start.
        assertFalse(checkBox(builder, "Pharmacology").isEnabled());
        // The start label stays disabled while nothing is ticked.
        assertFalse(builder.findViewById(R.id.lbl_flip).isEnabled());
        checkBox(builder, "Heart Failure").performClick();
        // Ticking one unlocked deck is enough to enable it.
        assertTrue(builder.findViewById(R.id.lbl_flip).isEnabled());
        builder.findViewById(R.id.lbl_flip).performClick();

        assertTrue(builder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(builder).getResultCode());
        // A missing extra gives 0, and the query below then finds no row, so moveToFirst fails.
        int quizId = shadowOf(builder).getResultIntent().getIntExtra(CustomQuizBuilderAdapter.KEY_USER_QUIZ_ID, 0);
        try (Cursor cursor = builder.getContentResolver().query(DatabaseContract.buildTableUri("user_quizzes"),
                new String[]{"name", "flashcard_ids"}, "id = ?", new String[]{String.valueOf(quizId)}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Heart Failure", cursor.getString(0));
            // The ids are stored as bracketed text; the Heart Failure deck holds cards 3 and 4 in
            // the seed.
            assertEquals("[3,4]", cursor.getString(1));
        }
    }
}
