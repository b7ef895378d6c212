package com.melvaren.btp;

import android.util.Log;

/**
 * Debug output of the printer module through android.util.Log. Trace lines are written only while
 * debug mode is on; exceptions are always logged.
 */
public class DebugLog {

    private static final String TAG = "BTP";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static boolean mDebugMode = false;

    public static void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    /**
     * Logs the name of the method that called it.
     */
    public static void logTrace() {
        if (mDebugMode) {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
        }
    }

    public static void logTrace(String msg) {
        if (mDebugMode) {
            Log.d(TAG, msg);
        }
    }

    public static void logException(String msg, Exception e) {
        Log.e(TAG, msg, e);
    }

    /**
     * Two upper-case hex digits a byte, without separators: {0x1B, 0x2A} gives "1B2A".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(hex);
    }
}
