/*
 * FixCallback that restarts the app through FixManager.restartApp after patches were moved, and
 * only logs when moving failed.
 */
package com.welretia.mhotfix;

final class RestartTask implements FixCallback {

    RestartTask(FixManager fixManager) {
    }

    @Override
    public void onSuccess() {
        Log.info("修复成功，重启应用以加载补丁");
        FixManager.restartApp();
    }

    @Override
    public void onFailure() {
        Log.error("修复失败，不重启");
    }
}
