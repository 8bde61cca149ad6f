/*
 * Opens certification screens with shared helpers from TopicsListFragmentTest, which open a
 * navigation item from mFrom, look up seeded items by id, poll for a condition and read the screen
 * a view started. Tests check the certification description loaded into a WebView, the learn-more
 * screen's title, header icon and recertify text, and that titles taken from certification display
 * names lose their HTML markup. Each test gets its own host activity, because JUnit creates a new
 * test instance for every method.
 */
package com.qualadex.android.fragment;

import static com.qualadex.android.fragment.TopicsListFragmentTest.open;
import static com.qualadex.android.fragment.TopicsListFragmentTest.seedItem;
import static com.qualadex.android.fragment.TopicsListFragmentTest.started;
import static com.qualadex.android.fragment.TopicsListFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.activity.ViewActivity;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Certification details for a user's certification of the seed, and the learn-more screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificationFragmentTest {

    /**
     * The plain activity is the launcher the helpers open screens from.
     */
    private final Activity mFrom = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void userCertificationShowsItsCertificationsDescription() {
        // The user's certification 2 is of certification 2.
        ViewActivity activity = open(mFrom, seedItem(64));
        WebView webView = activity.findViewById(R.id.webview);
        // The description arrives through loadDataWithBaseURL, possibly after a background load,
        // so this waits until the WebView shadow has recorded a call.
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        // The text is certification 2's description, reached through user certification 2.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Earn 20 credits over two-week periods."));
        assertEquals("Certification", String.valueOf(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void learnMoreExplainsQuestionsAndCredits() {
        // The item is built in code rather than seeded: only a destination and a name, and that
        // name becomes the screen title.
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination("learn_more");
        item.setName("How it works");
        ViewActivity activity = open(mFrom, item);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("How it works", String.valueOf(activity.getSupportActionBar().getTitle()));
        // The header icon the screen looks up by name.
        assertNotNull(((ImageView) activity.findViewById(R.id.header_icon)).getDrawable());
        // The recertify row's title shows the credits_tally_renewal string.
        TextView recertify = activity.findViewById(R.id.recertify).findViewById(R.id.title);
        assertEquals(activity.getString(R.string.credits_tally_renewal), recertify.getText().toString());
    }

    @Test
    public void certificationCardOpensItsDetailsTitledWithoutMarkup() {
        ViewActivity grid = open(mFrom, seedItem(15));
        // The certification list is the first child of the section footer, not a view with its own
        // id.
        RecyclerView cards = (RecyclerView) ((ViewGroup) grid.findViewById(R.id.home_section_footer)).getChildAt(0);
        // Waits for all three seeded certification cards to be laid out before tapping.
        waitFor(() -> cards.getChildCount() == 3);
        // The seed's display name is "Cardiac Care <i>Certificate</i>".
        cards.getChildAt(0).performClick();
        // started(grid, ViewActivity.class) gives the intent the tap launched, which is then built
        // into the details screen.
        ViewActivity details = Robolectric.buildActivity(ViewActivity.class, started(grid, ViewActivity.class)).setup().get();
        // The "<i>" tags are stripped from the display name, leaving plain "Cardiac Care
        // Certificate".
        assertEquals("Cardiac Care Certificate", String.valueOf(details.getSupportActionBar().getTitle()));
    }

    @Test
    public void userCertificationCardOpensItsDetailsTitledWithoutMarkup() {
        ContentValues values = new ContentValues();
        values.put("display_name", "Pharmacology <b>Certificate</b>");
        // Certification 2 is renamed with bold markup before the list opens, so the card's title
        // has markup to strip.
        mFrom.getContentResolver().update(DatabaseContract.buildTableUri("certifications"), values, "id = ?", new String[]{"2"});
        ViewActivity list = open(mFrom, seedItem(16));
        RecyclerView cards = (RecyclerView) ((ViewGroup) list.findViewById(R.id.home_section_footer)).getChildAt(0);
        // More than one card must be laid out, because the card tapped below is at index 1.
        waitFor(() -> cards.getChildCount() > 1);
        // The user's certification 2 (in progress) follows the unstarted one.
        cards.getChildAt(1).performClick();
        ViewActivity details = Robolectric.buildActivity(ViewActivity.class, started(list, ViewActivity.class)).setup().get();
        assertEquals("Pharmacology Certificate", String.valueOf(details.getSupportActionBar().getTitle()));
    }
}
