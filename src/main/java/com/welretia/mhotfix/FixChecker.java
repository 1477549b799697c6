/*
 * Tracks and applies verified patches. A non-empty mhotfix preference file means a fix is pending.
 * Applying it moves every file from the download directory into the private patch directory and
 * then clears the markers.
 */
package com.welretia.mhotfix;

import android.content.Context;

import com.welretia.mdownload.Downloader;

import java.io.File;

final class FixChecker {

    boolean hasPendingFix(Context context) {
        // Only the map's emptiness is tested, so any key counts whatever its value.
        // FixUtils.markFixed writes those keys.
        return !context.getSharedPreferences(FixUtils.PREFS, Context.MODE_PRIVATE).getAll().isEmpty();
    }

    /**
     * 把验证通过的补丁移到patch目录，游戏下次启动时加载
     */
    void applyPendingFix(Context context, FixCallback callback) {
        File patchDir = context.getDir("patch", Context.MODE_PRIVATE);
        // listFiles gives null when the directory cannot be listed; that is treated as an empty
        // list.
        File[] files = Downloader.getDownloadDir(context).listFiles();
        for (File file : files == null ? new File[0] : files) {
            // The loop stops at the first file that cannot be moved. Files moved before it stay in
            // patch, the rest stay in the download directory, and the markers are kept.
            if (!file.renameTo(new File(patchDir, file.getName()))) {
                Log.error("补丁移动失败:" + file);
                callback.onFailure();
                return;
            }
        }
        // commit writes synchronously, so the markers are cleared before onSuccess runs;
        // RestartTask restarts the app in that callback.
        context.getSharedPreferences(FixUtils.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        callback.onSuccess();
    }
}
