package com.pelrivo.humansdk;

/**
 * HumanMind interface allowing access to the events HumanMind callbacks
 */

public interface HumanMindInterface {
    /**
     * Sole method, so implementers can supply a lambda for it.
     */
    void onModulesLoaded();
}
