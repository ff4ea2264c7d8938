/*
 * Gates debug logging: every method writes only while the static debug flag is true. Strings go
 * through android.util.Log at debug level, and throwables are printed as stack traces on standard
 * error.
 */
package com.galrirex.client.utils;

import android.util.Log;

public class LJLog {
    private static final boolean isEnableBugSendLog = false;
    private static boolean debug = true;

    /*
    I - Information

    D - Debug

    W - Warning

    E - Error
    */

    public static void log(String string) {
        if (debug) {
            Log.d("LJLog", string);
        }
    }

    public static void log(String header, String content) {
        if (debug) {
            Log.d(header, content);
        }
    }

    public static void log(Exception ex) {
        if (debug) {
            ex.printStackTrace();
        }
    }

    public static void log(Throwable t) {
        if (debug) {
            t.printStackTrace();
        }
    }

}
