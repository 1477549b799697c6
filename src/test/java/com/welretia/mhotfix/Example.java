/*
 * Robolectric run of the whole hotfix start-up against the fix URL and expected signature MD5
 * given by the system properties fix.url and sign.md5. It fakes an installed game with a signing
 * certificate and a launcher activity, turns fix logging on and calls FixManager.init. It then
 * drives the main looper for about five seconds and prints whichever activity was started. Nothing
 * is asserted. installGame is also reused by FixManagerTest.
 */
package com.welretia.mhotfix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Looper;

import com.welretia.sdk.WelretiaSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class Example {

    // 游戏的签名证书和启动页
    static ComponentName installGame(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Replaces the package's signatures with one fixed certificate, so
        // FixUtils.isSignatureValid always has a known first signature to hash.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("abcd")};
        ComponentName launcher = new ComponentName(app, "com.game.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN plus LAUNCHER filter marks this activity as the app's launcher;
        // restartStartsLauncherActivity expects restart to start it.
        pm.addActivityIfNotPresent(launcher);
        pm.addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    @Test
    public void game() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installGame(app);
        JSONObject params = WelretiaSDK.getInstance().getSDKParams();
        // When fix.url is not set, put with a null value removes FixUrl, so the check thread fails
        // and only logs.
        params.put("OpenFixLog", true).put("FixUrl", System.getProperty("fix.url"));
        params.put("SignMD5", System.getProperty("sign.md5"));
        FixManager.getInstance().init(app);
        // Fifty rounds of 100 ms sleep followed by a main-looper idle give the background threads
        // about five seconds, and each round runs whatever they posted to the paused looper.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Prints null when nothing was started, for example when no fix led to a restart or an
        // install.
        System.out.println("已启动的界面:" + shadowOf(app).getNextStartedActivity());
    }
}
