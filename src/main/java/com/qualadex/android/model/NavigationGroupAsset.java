package com.qualadex.android.model;

import com.qualadex.android.annotation.Api;

/**
 * A named group of navigation items, such as "tabbed_nav" (the tab bar) or "home" (the
 * home sections).
 */
@Api(path = "navigation_groups")
public class NavigationGroupAsset extends BaseAsset {

    public static final Creator<NavigationGroupAsset> CREATOR = new AssetCreator<>(NavigationGroupAsset.class);
}
