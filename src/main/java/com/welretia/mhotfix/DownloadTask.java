/*
 * Runnable that downloads an APK into the app's external cache directory and then asks the system
 * to install it with an ACTION_VIEW intent. It gives up after logging if the download fails.
 */
package com.welretia.mhotfix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class DownloadTask implements Runnable {

    private final String apkUrl;

    DownloadTask(FixManager fixManager, String apkUrl) {
        this.apkUrl = apkUrl;
    }

    // 下载apk到外部缓存目录，然后调起系统安装
    @Override
    public void run() {
        // The static FixManager.appContext must already be set when this runs on its thread.
        Context context = FixManager.appContext;
        // The cached file takes the URL's last path segment as its name, so a later download of
        // the same name replaces it.
        File apk = new File(context.getExternalCacheDir(), FixUtils.getFileName(apkUrl));
        try (InputStream in = new URL(apkUrl).openStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Log.error("apk下载失败:" + e);
            // Returning here means the installer is never launched after a failed download.
            return;
        }
        Log.info("apk下载完成，开始安装:" + apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This APK MIME type makes the view intent go to the package installer. The test checks
        // the type and reads the file back through this file: URI.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK is required when startActivity is called from a context that is not an
        // Activity, as the application context here may be.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
