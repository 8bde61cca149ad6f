package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * A signed-in user with the profile fields the app shows and edits.
 */
@Api(path = "users")
public class UserAsset extends BaseAsset {

    public static final Creator<UserAsset> CREATOR = new AssetCreator<>(UserAsset.class);

    private String mEmail;
    private String mFirstName;
    private boolean mIsTester;
    private boolean mIsPreviewer;
    private boolean mAbTestOptOut;
    private String mFacebookAuthenticationToken;
    private long mExpectedGraduationDate;
    private long mEstimatedTestDate;

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public boolean isTester() {
        return mIsTester;
    }

    public boolean isPreviewer() {
        return mIsPreviewer;
    }

    public String getFacebookAuthenticationToken() {
        return mFacebookAuthenticationToken;
    }

    public long getExpectedGraduationDate() {
        return mExpectedGraduationDate;
    }

    public void setExpectedGraduationDate(long expectedGraduationDate) {
        mExpectedGraduationDate = expectedGraduationDate;
    }

    public long getEstimatedTestDate() {
        return mEstimatedTestDate;
    }

    public void setEstimatedTestDate(long estimatedTestDate) {
        mEstimatedTestDate = estimatedTestDate;
    }

    public boolean isABTestOptOut() {
        return mAbTestOptOut;
    }
}
