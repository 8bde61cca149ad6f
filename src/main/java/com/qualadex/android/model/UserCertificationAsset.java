package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;
import java.util.ArrayList;

/**
 * The user's enrolment in a certification. State 1: not started, 2: in progress, 3:
 * completed.
 */
@Api(path = "user_certifications")
public class UserCertificationAsset extends BaseAsset {

    public static final Creator<UserCertificationAsset> CREATOR = new AssetCreator<>(UserCertificationAsset.class);

    private int mCertificationId;
    private int mUserCertificationState;
    private int mNumberOfEarnedCredits;
    private long mNextQuestionsDeliveryDate;
    private ArrayList<Integer> mAvailableQuestions;
    private CertificationAsset mCertificationAsset;

    public int getCertificationId() {
        return mCertificationId;
    }

    public int getUserCertificationState() {
        return mUserCertificationState;
    }

    public int getNumberOfEarnedCredits() {
        return mNumberOfEarnedCredits;
    }

    public long getNextQuestionsDeliveryDate() {
        return mNextQuestionsDeliveryDate;
    }

    public ArrayList<Integer> getAvailableQuestions() {
        return mAvailableQuestions;
    }

    public CertificationAsset getCertificationAsset() {
        return mCertificationAsset;
    }

    public void setCertificationAsset(CertificationAsset certificationAsset) {
        mCertificationAsset = certificationAsset;
    }
}
