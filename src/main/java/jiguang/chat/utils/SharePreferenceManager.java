/*
 * Wraps one static SharedPreferences file with typed getters and setters. init must run first, as
 * MainActivity does with "bottle", because every other method uses the stored reference. Writes
 * use apply, so they show in later reads at once and reach disk later. Unset counters read as
 * DAILY_TIMES, the upload flag as false and the bottle set as empty.
 */
package jiguang.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's stored settings: the bottle counters, whether the location was uploaded, and the
 * bottles kept on the bottle screen as JSON.
 */
public class SharePreferenceManager {
    public static final int DAILY_TIMES = 5;
    private static final String LEFT_FISH_BOTTLE_TIMES = "left_fish_bottle_times";
    private static final String LEFT_SEND_BOTTLE_TIMES = "left_send_bottle_times";
    private static final String UPDATE_LOCATION = "update_location";
    private static final String BOTTLES_LIST = "bottles_list";
    private static SharedPreferences sp;

    public static void init(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void setLeftFishBottleTimes(int times) {
        sp.edit().putInt(LEFT_FISH_BOTTLE_TIMES, times).apply();
    }

    public static int getLeftFishBottleTimes() {
        return sp.getInt(LEFT_FISH_BOTTLE_TIMES, DAILY_TIMES);
    }

    public static void setLeftSendBottleTimes(int times) {
        sp.edit().putInt(LEFT_SEND_BOTTLE_TIMES, times).apply();
    }

    public static int getLeftSendBottleTimes() {
        return sp.getInt(LEFT_SEND_BOTTLE_TIMES, DAILY_TIMES);
    }

    public static void setUpdateLocation() {
        sp.edit().putBoolean(UPDATE_LOCATION, true).apply();
    }

    public static boolean getUpdateLocation() {
        return sp.getBoolean(UPDATE_LOCATION, false);
    }

    /**
     * Removes the key rather than writing false, so getUpdateLocation falls back to its false
     * default.
     */
    public static void clearLocationInfo() {
        sp.edit().remove(UPDATE_LOCATION).apply();
    }

    public static void setBottlesList(Set<String> bottles) {
        sp.edit().putStringSet(BOTTLES_LIST, bottles).apply();
    }

    public static Set<String> getLocalBottleList() {
        // Returns a new HashSet because the set SharedPreferences hands out must not be modified;
        // callers may change this copy and store it again with setBottlesList.
        return new HashSet<>(sp.getStringSet(BOTTLES_LIST, new HashSet<>()));
    }
}
