package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The A/B-test variables the app reads. The A/B service cannot be reached here (its stand-in
 * only records events), so every test runs its original variant: nothing is hidden and the
 * standard screens are shown.
 */
public class ApptimizeHelper {

    @NonNull
    public static List<Integer> getHiddenNavigationItemsIds(@NonNull Context context) {
        Debug.v();
        return new ArrayList<>();
    }

    public static boolean showReferenceHomeScreen(@NonNull Context context) {
        Debug.v();
        return false;
    }

    public static boolean hideHumankit(@NonNull Context context) {
        Debug.v();
        return false;
    }

    public static boolean getShowSimpleFilters(@NonNull Context context) {
        Debug.v();
        return false;
    }

    /** The variables and their values, for analytics. */
    @NonNull
    public static Map<String, String> getAllApptimizeValues(@NonNull Context context) {
        Debug.v();
        Map<String, String> values = new HashMap<>();
        values.put("show_reference_home_screen", String.valueOf(showReferenceHomeScreen(context)));
        values.put("hide_humankit", String.valueOf(hideHumankit(context)));
        values.put("show_simple_filters", String.valueOf(getShowSimpleFilters(context)));
        return values;
    }
}
