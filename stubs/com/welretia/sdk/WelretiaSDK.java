// 替身：SDK核心不属于本项目，这里只保存游戏在init前填入的SDK参数(OpenFixLog、FixUrl、SignMD5)
package com.welretia.sdk;

import org.json.JSONObject;

public final class WelretiaSDK {

    private static final WelretiaSDK INSTANCE = new WelretiaSDK();
    private final JSONObject params = new JSONObject();

    public static WelretiaSDK getInstance() {
        return INSTANCE;
    }

    public JSONObject getSDKParams() {
        return params;
    }
}
