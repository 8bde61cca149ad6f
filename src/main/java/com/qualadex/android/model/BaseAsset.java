package com.qualadex.android.model;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetFactory;

import java.lang.reflect.Array;

/**
 * Base of the table-backed assets: the row id, equality by class and id, ordering by id, and a
 * Parcel form that carries the asset's fields as JSON (AssetFactory's field names).
 */
public abstract class BaseAsset implements Asset {

    protected int mId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    @Override
    public boolean equals(Object object) {
        return object != null && object.getClass() == getClass() && ((BaseAsset) object).mId == mId;
    }

    @Override
    public int hashCode() {
        return 31 * getClass().hashCode() + mId;
    }

    @Override
    public int compareTo(@NonNull Asset asset) {
        return Integer.compare(getId(), asset.getId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(AssetFactory.toJson(this));
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "(id: " + mId + ")";
    }

    /**
     * The CREATOR of each asset class: reads back what writeToParcel wrote.
     */
    static class AssetCreator<T extends BaseAsset> implements Creator<T> {

        private final Class<T> mClass;

        AssetCreator(Class<T> assetClass) {
            mClass = assetClass;
        }

        @Override
        public T createFromParcel(Parcel source) {
            return AssetFactory.fromJson(source.readString(), mClass);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T[] newArray(int size) {
            return (T[]) Array.newInstance(mClass, size);
        }
    }
}
