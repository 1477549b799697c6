/*
 * Callbacks Downloader.start posts to the main thread: onPrepare first, then onComplete or
 * onError.
 */
package com.welretia.mdownload;

import java.io.File;

public interface DownloadListener {

    void onPrepare();

    void onComplete(String fileName, String filePath, File file);

    void onError(Throwable tr);
}
