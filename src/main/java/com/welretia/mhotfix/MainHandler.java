/*
 * Handler bound to the main looper that passes each message's object, as a JSONObject, to
 * FixManager.processUpdateInfo together with the static appContext.
 */
package com.welretia.mhotfix;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

final class MainHandler extends Handler {

    private final FixManager fixManager;

    MainHandler(FixManager fixManager) {
        super(Looper.getMainLooper());
        this.fixManager = fixManager;
    }

    // 在主线程处理后台返回的修复信息
    @Override
    public void handleMessage(Message msg) {
        // msg.what is not checked, so every message sent here must carry a JSONObject in obj.
        fixManager.processUpdateInfo((JSONObject) msg.obj, FixManager.appContext);
    }
}
