/*
 * Handles the end of each patch download started by FixManager. It looks up in the manager's
 * pendingFiles map whether the finished file is the "version" (all-channel) or "channel"
 * (single-channel) patch and checks the file's MD5 against the stored hash. A match marks the fix
 * and a mismatch deletes the file. Once the number of finished downloads equals the expected
 * count, it restarts the process.
 */
package com.welretia.mhotfix;

import android.content.Context;

import java.io.File;

final class FileDownloadListener implements com.welretia.mdownload.DownloadListener {

    private FixManager manager;
    private Context context;

    FileDownloadListener(FixManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onPrepare() {
        Log.info("onPrepare");
    }

    @Override
    public void onComplete(String fileName, String filePath, File file) {
        // The count rises before any check, so a file that fails its MD5 check and is deleted
        // still counts toward the restart.
        manager.completedCount++;

        Log.info("下载完成，开始修复");
        // The key is the file name taken from the download URL in processUpdateInfo, so a name not
        // stored there yields null here.
        String fileType = manager.pendingFiles.get(fileName);

        if (fileType.equals("version")) {
            String versionMd5 = manager.pendingFiles.get("version_MD5");

            // 判断下载文件md5值是否正确
            if (com.welretia.mdownload.Downloader.checkMd5(filePath, versionMd5)) {
                FixUtils.markFixed(context, "Fix_All");
                Log.info("version_MD5验证通过");
            } else {
                file.delete();
                Log.error("version_MD5验证失败 删除文件并等待下次下载");
            }
        }

        if (fileType.equals("channel")) {
            String channelMd5 = manager.pendingFiles.get("channel_MD5");

            if (com.welretia.mdownload.Downloader.checkMd5(filePath, channelMd5)) {
                FixUtils.markFixed(context, "Fix_Single");
                Log.info("channel_MD5验证通过");
            } else {
                file.delete();
                Log.error("channel_MD5验证失败 删除文件并等待下次下载");
            }
        }

        // Example: with both patches requested expectedCount is 2, so only the second onComplete
        // restarts; onError never raises the count.
        if (manager.expectedCount == manager.completedCount) {
            manager.restartProcess();
        }
    }

    @Override
    public void onError(Throwable tr) {
        Log.error("下载失败:" + tr);
    }
}
