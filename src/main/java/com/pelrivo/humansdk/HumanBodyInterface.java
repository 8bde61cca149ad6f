package com.pelrivo.humansdk;

import android.graphics.Bitmap;

/**
 * HumanBody interface allowing access to the events HumanBody callbacks
 */

public interface HumanBodyInterface {
    /**
     * Six callbacks with no defaults, so implementers must define every one.
     */
    void onModuleLoaded();
    void onInvalidSDK();
    void onObjectSelected(String objectId);
    void onAnimationComplete();
    void onScreenshot(Bitmap image);
    void onChapterTransition(String text);
}
