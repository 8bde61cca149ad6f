package com.qualadex.android;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.apptimize.Apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The A/B-test variables the app reads, with the values the A/B service assigned this device.
 * A variable it assigned nothing reads the original variant: nothing is hidden and the standard
 * screens are shown.
 */
public class ApptimizeHelper {

    /** The ids of the navigation items to hide, separated by commas. */
    @NonNull
    public static List<Integer> getHiddenNavigationItemsIds(@NonNull Context context) {
        Debug.v();
        List<Integer> ids = new ArrayList<>();
        for (String id : TextUtils.split(Apptimize.getVariable("hidden_navigation_item_ids", ""), ",")) {
            ids.add(Integer.valueOf(id));
        }
        return ids;
    }

    public static boolean showReferenceHomeScreen(@NonNull Context context) {
        Debug.v();
        return Boolean.parseBoolean(Apptimize.getVariable("show_reference_home_screen", "false"));
    }

    public static boolean hideHumankit(@NonNull Context context) {
        Debug.v();
        return Boolean.parseBoolean(Apptimize.getVariable("hide_humankit", "false"));
    }

    public static boolean getShowSimpleFilters(@NonNull Context context) {
        Debug.v();
        return Boolean.parseBoolean(Apptimize.getVariable("show_simple_filters", "false"));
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
