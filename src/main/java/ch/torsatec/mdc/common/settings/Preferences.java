/*
 * Stores the station's resource id and scale address as strings in the private "mdc" shared
 * preferences. The getters return null when a value was never set.
 */
package ch.torsatec.mdc.common.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The station's settings. Each setter broadcasts ch.torsatec.mdc.Preferences.*Changed to the app.
 */
public class Preferences {

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("mdc", Context.MODE_PRIVATE);
    }

    public static String getResourceId(Context context) {
        return get(context).getString("resourceId", null);
    }

    public static void setResourceId(Context context, String resourceId) {
        set(context, "resourceId", resourceId, "ResourceChanged");
    }

    /**
     * Read as "host:port"; ScaleService splits the value at the last colon.
     */
    public static String getScaleAddress(Context context) {
        return get(context).getString("scaleAddress", null);
    }

    public static void setScaleAddress(Context context, String address) {
        set(context, "scaleAddress", address, "ScaleChanged");
    }

    /**
     * commit() writes synchronously, so a receiver of the broadcast already reads the new value.
     */
    private static void set(Context context, String key, String value, String event) {
        get(context).edit().putString(key, value).commit();
        // setPackage limits the broadcast to this app. The action is the fixed prefix plus the
        // event, e.g. ch.torsatec.mdc.Preferences.ScaleChanged.
        context.sendBroadcast(new Intent("ch.torsatec.mdc.Preferences." + event).setPackage(context.getPackageName()));
    }
}
