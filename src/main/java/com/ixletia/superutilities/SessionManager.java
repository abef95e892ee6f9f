package com.ixletia.superutilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored session settings, kept in its private SharedPreferences.
 */
public class SessionManager {

    private static final String PREF_NAME = "SuperUtilities";
    private static final String KEY_ADS = "isAds";

    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Whether banner ads may be shown; true until a false flag is stored.
     */
    public boolean isAds() {
        return pref.getBoolean(KEY_ADS, true);
    }
}
