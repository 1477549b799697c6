/*
 * Runs the startup check off the main thread. If a downloaded patch is waiting, it applies it and
 * lets FixResultCallback ask the server for new patches. Otherwise it asks the server directly on
 * a new thread.
 */
package com.welretia.mhotfix;

import android.content.Context;

final class FixCheckTask implements Runnable {

    final FixManager fixManager;
    final Context context;

    FixCheckTask(FixManager fixManager, Context context) {
        this.fixManager = fixManager;
        this.context = context;
    }

    @Override
    public void run() {
        if (FixManager.fixChecker.hasPendingFix(context)) {
            FixManager.applyFix(new FixResultCallback(this));
        } else {
            Log.info("没有修复文件，检查后台有无修复文件");
            new Thread(new CheckThreadTask(fixManager, context)).start();
        }
    }
}
