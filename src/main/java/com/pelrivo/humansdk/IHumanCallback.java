package com.pelrivo.humansdk;

/**
 * Callback types of the SDK.
 */
public interface IHumanCallback {

    interface StringCallback {
        void onComplete(String result);
    }
}
