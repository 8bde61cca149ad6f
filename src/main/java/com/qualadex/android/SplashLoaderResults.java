/*
 * Carries the splash loader's outcome across Parcel boundaries: whether an online connection is
 * required, whether to show an upgrade, and an optional message. toString renders the fields as
 * JSON through Gson.
 */
package com.qualadex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class SplashLoaderResults implements Parcelable {

    public boolean requiresOnlineConnection;
    public boolean showUpgrade;
    public String message;

    public SplashLoaderResults() {
    }

    /**
     * Must read fields in the same order writeToParcel writes them; each boolean is true when its
     * value is nonzero.
     */
    private SplashLoaderResults(Parcel in) {
        requiresOnlineConnection = in.readByte() != 0;
        showUpgrade = in.readByte() != 0;
        message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (requiresOnlineConnection ? 1 : 0));
        dest.writeInt((byte) (showUpgrade ? 1 : 0));
        dest.writeString(message);
    }

    public static final Creator<SplashLoaderResults> CREATOR = new Creator<SplashLoaderResults>() {

        @Override
        public SplashLoaderResults createFromParcel(Parcel in) {
            return new SplashLoaderResults(in);
        }

        @Override
        public SplashLoaderResults[] newArray(int size) {
            return new SplashLoaderResults[size];
        }
    };
}
