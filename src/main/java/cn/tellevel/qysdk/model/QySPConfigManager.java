/*
 * Keeps the CP id in a private SharedPreferences file, fetched anew on each call; reading a
 * missing key gives "" rather than null.
 */
package cn.tellevel.qysdk.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the SDK keeps in its own SharedPreferences.
 */
public final class QySPConfigManager {
    private static final String PREF_NAME = "QY_SdkConfigPrefs";
    private static final String KEY_CPID = "sdk_cpid";

    private QySPConfigManager() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getSdkCPID(Context context) {
        return prefs(context).getString(KEY_CPID, "");
    }

    public static void setSdkCPID(Context context, String cpId) {
        // apply writes to disk in the background, but reads see the value at once; a null cpId
        // removes the key, so getSdkCPID then returns "".
        prefs(context).edit().putString(KEY_CPID, cpId).apply();
    }
}
