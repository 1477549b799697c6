/*
 * Runnable that reads the FixUrl SDK parameter, downloads the JSON reply, and passes the parsed
 * object to the FixManager's handler so that it is processed on that handler's thread. Every
 * failure is only logged.
 */
package com.welretia.mhotfix;

import android.content.Context;

import com.welretia.sdk.WelretiaSDK;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

final class CheckThreadTask implements Runnable {

    private final FixManager fixManager;

    CheckThreadTask(FixManager fixManager, Context context) {
        this.fixManager = fixManager;
    }

    @Override
    public void run() {
        try {
            // getString throws JSONException when FixUrl is absent. That ends in the catch below,
            // so the result is only an error log.
            String fixUrl = WelretiaSDK.getInstance().getSDKParams().getString("FixUrl");
            Log.info("请求修复信息:" + fixUrl);
            try (InputStream in = new URL(fixUrl).openStream()) {
                // The whole body is read into memory. A reply that is not a JSON object makes the
                // constructor throw, and that is also just logged.
                JSONObject result = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
                // The parsed object travels as msg.obj with what 0. sendToTarget queues it and
                // does not process it on this thread.
                fixManager.handler.obtainMessage(0, result).sendToTarget();
            }
        } catch (Exception e) {
            Log.error("请求修复信息失败:" + e);
        }
    }
}
