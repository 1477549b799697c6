/*
 * Continues FixCheckTask after a pending patch is applied. On success it starts a background
 * server check with the task's manager and context; on failure it only logs.
 */
package com.welretia.mhotfix;

final class FixResultCallback implements FixCallback {

    private FixCheckTask checkTask;

    FixResultCallback(FixCheckTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void onFailure() {
        Log.error("修复失败");
    }

    @Override
    public void onSuccess() {
        Log.info("修复成功，检查后台有无修复文件");
        new Thread(new CheckThreadTask(checkTask.fixManager, checkTask.context)).start();
    }
}
