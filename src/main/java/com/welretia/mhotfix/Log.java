/*
 * Routes hotfix log lines to Android's log under the mhotfix tag behind a static switch. The
 * switch starts false, so nothing is written until setEnabled(true) is called.
 */
package com.welretia.mhotfix;

final class Log {

    private static final String TAG = "mhotfix";
    private static boolean enabled;   // 日志开关

    static void setEnabled(boolean open) {
        enabled = open;
    }

    static void info(String msg) {
        if (enabled) {
            android.util.Log.i(TAG, msg);
        }
    }

    static void error(String msg) {
        if (enabled) {
            android.util.Log.e(TAG, msg);
        }
    }
}
