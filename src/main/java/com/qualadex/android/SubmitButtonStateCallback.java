package com.qualadex.android;

/**
 * Told by a selection list when its choices change, so the screen can enable its submit button.
 */
public interface SubmitButtonStateCallback {

    void submitAnswers();

    void updateSubmitButtonState();
}
