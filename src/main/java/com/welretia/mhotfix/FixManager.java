/*
 * Coordinates the hot-fix flow. init stores the context in a static field and starts FixCheckTask,
 * which applies any pending patch and then asks the server for new ones. processUpdateInfo reads
 * the server JSON and either downloads a full APK when the signature check fails or queues the
 * "version" and "channel" patch downloads. Each download reports to FileDownloadListener, which
 * verifies the MD5 and calls restartProcess once all expected downloads are done. State is shared
 * through static fields and the instance's counters and map, so init must run before applyFix or
 * the restart methods use appContext.
 */
package com.welretia.mhotfix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.welretia.sdk.WelretiaSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FixManager {

    /**
     * Set by processUpdateInfo to the number of patch downloads it requested; FileDownloadListener
     * compares it with completedCount.
     */
    int expectedCount;                // 预期下载数量
    int completedCount;               // 完成下载数量
    Activity activity;
    static String apkUrl = "";        // 版本更新的apk地址
    protected Handler handler = new MainHandler(this);

    /**
     * Maps each patch file name to "version" or "channel", plus the keys "version_MD5" and
     * "channel_MD5" for the expected hashes; processUpdateInfo resets the counters but not this
     * map.
     */
    Map<String, String> pendingFiles;  // 保存下载到的文件(全渠道 单渠道)
    /**
     * Assigned in the constructor, so every new FixManager replaces the shared checker.
     */
    static FixChecker fixChecker;     // 补丁检查
    static Context appContext;

    private static AlertDialog dialog;
    private static Button button;
    private static View view;

    private void startDownload(Context context, String url) {
        Log.info("url是：" + url);
        downloadFile(context, url);
    }

    private void downloadFirst(Context context, String[] action) {
        if (action.length > 2) {
            downloadFile(context, action[0]);
        } else {
            downloadFile(context, action[0]);
        }
    }

    static void applyFix(FixCallback callback) {
        // appContext is set only by init and fixChecker only by the constructor; when either is
        // missing the callback is never called.
        if (fixChecker == null || appContext == null) {
            Log.error("没有实例化对象,请先调用CheckFix方法");
        } else {
            fixChecker.applyPendingFix(appContext, callback);
        }
    }

    private void downloadApk(String apkUrl) {
        FixManager.apkUrl = apkUrl;
        new Thread(new DownloadTask(this, apkUrl)).start();
    }

    void processUpdateInfo(JSONObject result, Context context) {
        // Counters restart at zero for each server response, so the restart waits only for this
        // batch's downloads.
        expectedCount = 0;
        completedCount = 0;

        if (result.has("apk") || result.has("version") || result.has("channel")) {
            if (result.has("apk")) {
                try {
                    JSONObject apk = result.getJSONObject("apk");
                    String apkUrl = apk.getString("file");
                    Log.info("需要更新apk 下载链接是:" + apkUrl);

                    // 检测apk 签名是否被修改,重新覆盖安装
                    if (!FixUtils.isSignatureValid(context)) {
                        Log.info("检测到签名被修改，需要更新apk");
                        FixManager.apkUrl = apkUrl;
                        new Thread(new DownloadTask(this, apkUrl)).start();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (result.has("version")) {
                try {
                    // Raised before the fields are read, so an entry missing "file" or "md5" still
                    // counts as expected.
                    expectedCount++;
                    JSONObject version = result.getJSONObject("version");
                    String versionUrl = version.getString("file");
                    String versionFileName = FixUtils.getFileName(versionUrl);
                    String versionMd5 = version.getString("md5");

                    // 保存下载的文件名称及md5
                    pendingFiles.put(versionFileName, "version");
                    pendingFiles.put("version_MD5", versionMd5);

                    Log.info("需要修复全渠道bug 下载链接是:" + versionUrl);
                    startDownload(context, versionUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (result.has("channel")) {
                try {
                    expectedCount++;
                    JSONObject channel = result.getJSONObject("channel");
                    String channelUrl = channel.getString("file");
                    String channelFileName = FixUtils.getFileName(channelUrl);
                    String channelMd5 = channel.getString("md5");

                    // 保存下载的文件名称及md5
                    pendingFiles.put(channelFileName, "channel");
                    pendingFiles.put("channel_MD5", channelMd5);

                    Log.info("需要修复单渠道bug 下载链接是:" + channelUrl);
                    startDownload(context, channelUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.error("不需要修复或返回的参数有误:" + result.toString());
        }
    }

    /**
     * 检查更新
     */
    private void checkForFix(Context context) {
        new Thread(new CheckThreadTask(this, context)).start();
    }

    /**
     * 下载文件
     */
    private void downloadFile(Context context, String url) {
        // Each download gets its own listener, but all listeners share this manager's counters and
        // map.
        new com.welretia.mdownload.Downloader(context, url)
                .setListener(new FileDownloadListener(this, context))
                .start();
    }

    /**
     * 安排重启
     */
    private void scheduleRestart(Context context) {
        // A patch is applied only when one is pending, and RestartTask receives the result.
        if (fixChecker.hasPendingFix(context)) {
            applyFix(new RestartTask(this));
        }
    }

    /**
     * Schedules the launch activity one second ahead with an RTC alarm, which outlives the
     * process, then ends the current process with System.exit.
     */
    static void restartApp() {
        Intent intent = appContext.getPackageManager()
                .getLaunchIntentForPackage(appContext.getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(appContext.getApplicationContext(),
                0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
        System.exit(0);
    }

    /**
     * 重启进程
     */
    void restartProcess() {
        // Reads the static appContext, so init must have run first.
        PackageManager pm = appContext.getPackageManager();
        if (pm == null) {
            Log.error("packageManager为空 无法重启");
            return;
        }
        Intent intent = pm.getLaunchIntentForPackage(appContext.getPackageName());
        if (intent == null) {
            Log.error("intent为空 无法重启");
            return;
        }
        // If the launch activity is already in the task, CLEAR_TOP removes the activities above it
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appContext.startActivity(intent);
        // After relaunching the UI, any patch still pending is applied with RestartTask as the
        // callback.
        if (fixChecker.hasPendingFix(appContext)) {
            applyFix(new RestartTask(this));
        }
    }

    /**
     * 初始化补丁更新
     */
    public final void init(final Context context) {
        appContext = context;

        // 是否打开日志
        try {
            // Logging keeps its default when the SDK parameters are unavailable or lack the key,
            // because any exception here is swallowed.
            boolean openLog = WelretiaSDK.getInstance().getSDKParams().getBoolean("OpenFixLog");
            Log.setEnabled(openLog);
        } catch (Exception ignore) {
        }

        new Thread(new FixCheckTask(this, context)).start();
    }

    public FixManager() {
        fixChecker = new FixChecker();
        pendingFiles = new HashMap<>();
    }

    public static FixManager getInstance() {
        return SingletonHolder.instance;
    }
}
