/*
 * Writes an Intent carrying a topic card into a Parcel, reads it back and unparcels the card, so
 * both the card and the TopicAsset nested in it pass through parcelling. The checks confirm that
 * the copy is a new object equal to the original, and that its nested topic keeps its category and
 * purchased flag.
 */
package com.qualadex.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationItemAssetTest {

    @Test
    public void aTopicCardSurvivesTheIntentItOpensWith() {
        // As the home topics section builds a card: the topic rides along as the extra parcelable.
        TopicAsset topic = new TopicAsset();
        topic.setId(2);
        topic.setCategoryId(50);
        topic.setPurchased(true);
        NavigationItemAsset card = new NavigationItemAsset();
        card.setNavigationDestination("topic");
        card.setResourceId(2);
        card.setExtraInts(new int[]{50, 52});
        card.setExtraParcelable(topic);
        card.setPurchased(true);

        Intent intent = new Intent().putExtra("key_navigation_item_asset", card);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel, because reading must start at the first byte written, not at the end
        // where writing stopped.
        parcel.setDataPosition(0);
        Intent read = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The read Intent needs the app's class loader before its extras are unparcelled, or
        // NavigationItemAsset's class cannot be found.
        read.setExtrasClassLoader(NavigationItemAsset.class.getClassLoader());
        NavigationItemAsset copy = read.getParcelableExtra("key_navigation_item_asset");

        // assertNotSame shows the card really went through the parcel; the equality check after it
        // then rests on equals.
        assertNotSame(card, copy);
        assertEquals(card, copy);
        assertTrue(copy.isPurchased());
        TopicAsset topicCopy = (TopicAsset) copy.getExtraParcelable();
        assertEquals(topic, topicCopy);
        assertEquals(50, topicCopy.getCategoryId());
        assertTrue(topicCopy.isPurchased());
        // getModel on the copied topic gives back an asset equal to that topic itself.
        assertEquals(topicCopy, topicCopy.getModel());
    }
}
