/*
 * Logs an exception with its stack trace at error level under the given tag.
 */
package ch.torsatec.mdc.common;

import android.util.Log;

public class SupportHelper {

    public static void submitException(String tag, Throwable ex) {
        Log.e(tag, "exception submitted", ex);
    }
}
