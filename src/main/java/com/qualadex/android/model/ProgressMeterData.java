/*
 * Carries the progress meter state of a flashcard pager between screens as a Parcelable. The
 * constructor takes the counts, quiz flag, status id and category. The page index starts at 0 and
 * changes only through setIndex, so callers set it after building the object. writeToParcel and
 * the private parcel constructor must keep the same field order, because a parcel holds values
 * without names.
 */
package com.qualadex.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the progress meter of a flashcard pager shows: the number of cards, the colour and result
 * counts so far, whether it is a quiz, the status the cards were picked by, the category (if any)
 * and the page shown.
 */
public class ProgressMeterData implements Parcelable {

    /**
     * Android looks up this field by name, so the name and static modifier must stay.
     */
    public static final Creator<ProgressMeterData> CREATOR = new Creator<ProgressMeterData>() {

        @Override
        public ProgressMeterData createFromParcel(Parcel source) {
            return new ProgressMeterData(source);
        }

        @Override
        public ProgressMeterData[] newArray(int size) {
            return new ProgressMeterData[size];
        }
    };

    private int mCount;
    private int mRed;
    private int mYellow;
    private int mGreen;
    private int mCorrect;
    private int mIncorrect;
    private boolean mQuiz;
    private int mFlashcardStatusId;
    /**
     * May be null when the pager is not limited to one category; a null writes and reads back
     * through the parcel as null.
     */
    private CategoryAsset mCategoryAsset;
    private int mIndex;

    /**
     * Does not set mIndex, which stays 0 until setIndex is called; context is not stored.
     */
    public ProgressMeterData(Context context, int count, int red, int yellow, int green, int correct, int incorrect, boolean quiz, int flashcardStatusId, CategoryAsset categoryAsset) {
        mCount = count;
        mRed = red;
        mYellow = yellow;
        mGreen = green;
        mCorrect = correct;
        mIncorrect = incorrect;
        mQuiz = quiz;
        mFlashcardStatusId = flashcardStatusId;
        mCategoryAsset = categoryAsset;
    }

    /**
     * Reads in exactly the order writeToParcel writes. For example, swapping the reads of red and
     * yellow would swap the two colour counts without any error.
     */
    private ProgressMeterData(Parcel source) {
        mCount = source.readInt();
        mRed = source.readInt();
        mYellow = source.readInt();
        mGreen = source.readInt();
        mCorrect = source.readInt();
        mIncorrect = source.readInt();
        // The boolean travels as an int: 1 for true, 0 for false, and any nonzero value reads back
        // as true.
        mQuiz = source.readInt() != 0;
        mFlashcardStatusId = source.readInt();
        // Uses the class loader of CategoryAsset so that the nested category can be unparcelled.
        mCategoryAsset = source.readParcelable(CategoryAsset.class.getClassLoader());
        mIndex = source.readInt();
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCount);
        dest.writeInt(mRed);
        dest.writeInt(mYellow);
        dest.writeInt(mGreen);
        dest.writeInt(mCorrect);
        dest.writeInt(mIncorrect);
        // Parcel here is written with writeInt rather than writeBoolean; this matches the readInt
        // in the parcel constructor.
        dest.writeInt(mQuiz ? 1 : 0);
        dest.writeInt(mFlashcardStatusId);
        dest.writeParcelable(mCategoryAsset, flags);
        // The index is written last, after the nested category, to match the read order.
        dest.writeInt(mIndex);
    }

    /** The page the pager opens on. */
    public int getIndex() {
        return mIndex;
    }
}
