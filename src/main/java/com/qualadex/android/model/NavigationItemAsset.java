/*
 * Describes one navigation item: where it leads (a destination and resource id) plus optional
 * extras that a screen passes on to the next. The values travel as JSON inside a parcel, with the
 * transient parcelable written after it. The in-memory listables are never parcelled. The copy
 * constructor copies every field by reference, so a copy and its source share the same extra-ints
 * array, parcelable and listables list. equals compares the destination and extras but not
 * ownership. The purchased flag is left to callers to check.
 */
package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.annotation.Api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * One entry of a navigation group: a name and a destination string (see NavigationDestination)
 * with a resource id whose meaning depends on the destination (a category type, category, group,
 * topic, mnemonic...). The extras carry what a screen hands to the next one.
 */
@Api(path = "navigation_items")
public class NavigationItemAsset extends BaseAsset {

    /**
     * A custom creator, because the plain JSON rebuild would lose the transient parcelable.
     */
    public static final Creator<NavigationItemAsset> CREATOR = new Creator<NavigationItemAsset>() {

        @Override
        public NavigationItemAsset createFromParcel(Parcel source) {
            // Reads in the same order writeToParcel writes: first the string the JSON body is
            // rebuilt from, then the parcelable. Changing the order on either side breaks the
            // other.
            NavigationItemAsset navigationItemAsset = AssetFactory.fromJson(source.readString(), NavigationItemAsset.class);
            // The class loader of this class is passed so that parcelable types from the app can
            // be found.
            navigationItemAsset.mExtraParcelable = source.readParcelable(NavigationItemAsset.class.getClassLoader());
            return navigationItemAsset;
        }

        @Override
        public NavigationItemAsset[] newArray(int size) {
            return new NavigationItemAsset[size];
        }
    };

    private String mName;
    private String mNavigationDestination;
    private int mResourceId;
    private String mNavigationIconId;
    private int mExtraInt;
    private int[] mExtraInts;
    private String mExtraString;
    private String mExtraSource;
    private boolean mPurchased;
    // Neither goes through JSON: the parcelable is written on its own, the listables stay in memory.
    private transient Parcelable mExtraParcelable;
    /**
     * After parcelling, this is null on the receiving side, because nothing writes it.
     */
    private transient ArrayList<Listable> mListables;

    public NavigationItemAsset() {
    }

    /**
     * Makes a shallow copy. Changing an element of the shared mExtraInts array or of the listables
     * list through one item shows through the other. Replace them through the setters to keep the
     * copy separate.
     */
    public NavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        mId = navigationItemAsset.mId;
        mName = navigationItemAsset.mName;
        mNavigationDestination = navigationItemAsset.mNavigationDestination;
        mResourceId = navigationItemAsset.mResourceId;
        mNavigationIconId = navigationItemAsset.mNavigationIconId;
        mExtraInt = navigationItemAsset.mExtraInt;
        mExtraInts = navigationItemAsset.mExtraInts;
        mExtraString = navigationItemAsset.mExtraString;
        mExtraSource = navigationItemAsset.mExtraSource;
        mPurchased = navigationItemAsset.mPurchased;
        mExtraParcelable = navigationItemAsset.mExtraParcelable;
        mListables = navigationItemAsset.mListables;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getNavigationDestination() {
        return mNavigationDestination;
    }

    public void setNavigationDestination(String navigationDestination) {
        mNavigationDestination = navigationDestination;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public void setResourceId(int resourceId) {
        mResourceId = resourceId;
    }

    public String getNavigationIconId() {
        return mNavigationIconId;
    }

    public int getExtraInt() {
        return mExtraInt;
    }

    public void setExtraInt(int extraInt) {
        mExtraInt = extraInt;
    }

    /** Never null: the screens iterate the ids, and an item without them has none. */
    public int[] getExtraInts() {
        // Returns a new empty array on each call when unset. A set array is returned as is, so
        // writing into it changes the item.
        return mExtraInts != null ? mExtraInts : new int[0];
    }

    public void setExtraInts(int[] extraInts) {
        mExtraInts = extraInts;
    }

    public String getExtraString() {
        return mExtraString;
    }

    public void setExtraString(String extraString) {
        mExtraString = extraString;
    }

    public String getExtraSource() {
        return mExtraSource;
    }

    public void setExtraSource(String extraSource) {
        mExtraSource = extraSource;
    }

    public Parcelable getExtraParcelable() {
        return mExtraParcelable;
    }

    public void setExtraParcelable(Parcelable extraParcelable) {
        mExtraParcelable = extraParcelable;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    public void setPurchased(boolean purchased) {
        mPurchased = purchased;
    }

    public ArrayList<Listable> getListables() {
        return mListables;
    }

    public void setListables(ArrayList<Listable> listables) {
        mListables = listables;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes the JSON body first. The transient parcelable must follow it,
        // because createFromParcel reads the two in that order.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mExtraParcelable, flags);
    }

    /**
     * Items are equal when they lead to the same place with the same extras; ownership is not
     * compared (callers check it apart).
     */
    @Override
    public boolean equals(@Nullable Object object) {
        // Also cut short here when the superclass finds the objects unequal, for example two
        // different ids.
        if (!super.equals(object)) {
            return false;
        }
        NavigationItemAsset other = (NavigationItemAsset) object;
        // The extra source, icon id, purchased flag and transient fields are not compared.
        // Arrays.equals counts two null arrays as equal but null and an empty array as unequal,
        // even though getExtraInts returns an empty array for both.
        return mResourceId == other.mResourceId && mExtraInt == other.mExtraInt
                && Objects.equals(mName, other.mName)
                && Objects.equals(mNavigationDestination, other.mNavigationDestination)
                && Objects.equals(mExtraString, other.mExtraString)
                && Arrays.equals(mExtraInts, other.mExtraInts);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, name, destination and resource id. Items that differ only in their
        // extras get the same hash and then compare unequal in equals.
        return Objects.hash(mId, mName, mNavigationDestination, mResourceId);
    }

    @Override
    public String toString() {
        // Lists only the identifying fields; the extras are left out of log output.
        return "NavigationItemAsset(id: " + mId + ", name: " + mName + ", destination: " + mNavigationDestination + ", resourceId: " + mResourceId + ")";
    }
}
