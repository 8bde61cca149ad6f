package com.pelrivo.humansdk;

/**
 * Widgets of the viewer page that HumanBody.setUIoptions turns on or off; "all" overrides the
 * others.
 */
public enum HumanUIOptions {
    slider, tools, info, reset, animation, objects, all
}
