/*
 * Downloads one URL into the app's private mdownload directory on a new thread and reports to a
 * DownloadListener through a main-looper Handler. The listener must be set before start, because
 * the worker thread dereferences it straight away. checkMd5 is a separate static check that hashes
 * a whole file and compares it with an expected hex digest.
 */
package com.welretia.mdownload;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

public final class Downloader {

    private final Context context;
    private final String url;
    private DownloadListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());   // 回调都在主线程

    public Downloader(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public Downloader setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Context.getDir creates the directory if it does not exist yet; FixChecker later moves every
     * file found here into the patch directory.
     */
    public static File getDownloadDir(Context context) {
        return context.getDir("mdownload", Context.MODE_PRIVATE);
    }

    /**
     * 在后台线程下载，文件名取链接的最后一段
     */
    public void start() {
        // The network read runs off the caller's thread. Each listener call is posted to main, so
        // onPrepare is only queued and may run after the copy has finished, though always before
        // the later post from the same handler.
        new Thread(() -> {
            main.post(listener::onPrepare);
            // The name is the URL's last path segment, so .../a/b.patch is saved as b.patch, and
            // two URLs ending in the same segment share one file.
            String fileName = Uri.parse(url).getLastPathSegment();
            File file = new File(getDownloadDir(context), fileName);
            try (InputStream in = new URL(url).openStream()) {
                // REPLACE_EXISTING lets a repeated download overwrite an earlier copy instead of
                // throwing FileAlreadyExistsException.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                main.post(() -> listener.onComplete(fileName, file.getPath(), file));
            } catch (Exception e) {
                // Removes any partly written file, so a failed download does not sit in the
                // directory that FixChecker moves into patch.
                file.delete();
                main.post(() -> listener.onError(e));
            }
        }).start();
    }

    /**
     * Any error, such as a missing file or a null path, gives false rather than throwing.
     */
    public static boolean checkMd5(String filePath, String md5) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(filePath).toPath()));
            // %032x pads the unsigned 16-byte digest to exactly 32 hex digits and keeps leading
            // zeros. equalsIgnoreCase accepts either case and gives false for a null md5.
            return String.format("%032x", new BigInteger(1, digest)).equalsIgnoreCase(md5);
        } catch (Exception e) {
            return false;
        }
    }
}
