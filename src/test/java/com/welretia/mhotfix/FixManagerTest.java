/*
 * Robolectric tests of the hotfix flow that serve the fix reply, patches and APKs as file: URIs
 * from a temporary folder instead of a server. Each test writes the reply and calls
 * FixManager.init through check. It then polls with await, idling the main looper so handler
 * messages and posted callbacks run. The poll ends when a line under the mhotfix tag or a started
 * activity shows the expected outcome.
 */
package com.welretia.mhotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.welretia.mdownload.Downloader;
import com.welretia.sdk.WelretiaSDK;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FixManagerTest {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();   // 后台文件用file:链接，不需要服务器
    private final Application app = RuntimeEnvironment.getApplication();
    private final JSONObject params = WelretiaSDK.getInstance().getSDKParams();

    /**
     * Returns the file: URI of the written file. URL.openStream can read it and Uri.parse yields
     * the file name from it, so one string works as FixUrl, patch link or APK link.
     */
    private String file(String name, String body) throws Exception {
        File f = new File(server.getRoot(), name);
        Files.writeString(f.toPath(), body);
        return f.toURI().toString();
    }

    /**
     * Clears earlier log lines before init, so logged() only sees what this run writes.
     */
    private void check(String answer) throws Exception {
        params.put("OpenFixLog", true).put("FixUrl", file("check.json", answer));
        ShadowLog.clear();
        FixManager.getInstance().init(app);
    }

    private static boolean logged(String text) {
        // Matches by substring, so a fragment of a longer message is enough.
        return ShadowLog.getLogsForTag("mhotfix").stream().anyMatch(l -> l.msg.contains(text));
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls at most 500 times at 20 ms, about ten seconds, and idles the main looper each
        // round. The final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void fixesDownloadedAndMd5Checked() throws Exception {
        // Both entries carry the same digest, once in upper and once in lower case. Only one body
        // can match it, and the test expects all.patch kept and one.patch absent.
        check("{\"version\":{\"file\":\"" + file("all.patch", "all") + "\",\"md5\":\"A181A603769C1F98AD927E7367C7AA51\"},"
                + "\"channel\":{\"file\":\"" + file("one.patch", "one") + "\",\"md5\":\"a181a603769c1f98ad927e7367c7aa51\"}}");
        // This test registers no launcher activity, so the flow is expected to end at a restart
        // that finds no intent.
        await(() -> logged("intent为空 无法重启"));
        assertTrue(new File(Downloader.getDownloadDir(app), "all.patch").exists());
        assertFalse(new File(Downloader.getDownloadDir(app), "one.patch").exists());
        // A marker for the verified patch must still be in the mhotfix preferences.
        assertTrue(FixManager.fixChecker.hasPendingFix(app));
    }

    @Test
    public void pendingFixAppliedBeforeServerAsked() throws Exception {
        // Fakes a patch left over from an earlier run: a marker plus its file in the download
        // directory.
        FixUtils.markFixed(app, "Fix_Single");
        Files.writeString(new File(Downloader.getDownloadDir(app), "one.patch").toPath(), "one");
        // The empty reply carries no fix, so the only thing to do is apply the leftover patch.
        check("{}");
        await(() -> logged("不需要修复或返回的参数有误"));
        // The file must now sit in the patch directory (mode 0 is MODE_PRIVATE), and every marker
        // must be cleared.
        assertTrue(new File(app.getDir("patch", 0), "one.patch").exists());
        assertFalse(FixManager.fixChecker.hasPendingFix(app));
    }

    @Test
    public void apkInstalledOnlyWhenSignatureChanged() throws Exception {
        Example.installGame(app);
        String answer = "{\"apk\":{\"file\":\"" + file("game.apk", "apk") + "\"},"
                + "\"version\":{\"file\":\"" + file("all.patch", "all") + "\",\"md5\":\"00\"}}";
        // "00" cannot equal a 32-digit hash, so the app looks re-signed and the apk entry is
        // expected to be installed.
        params.put("SignMD5", "00");
        check(answer);
        // Waits for the installer intent started by DownloadTask.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The intent's file: URI must point at a downloaded copy that holds the served apk body.
        assertEquals("apk", Files.readString(new File(intent.getData().getPath()).toPath()));

        // The same reply is sent again with SignMD5 expected to match the installed certificate.
        // The apk is then skipped and the version patch is tried, whose md5 "00" fails.
        params.put("SignMD5", "7838496FD0586421BBB500BB6F472F13");
        check(answer);
        await(() -> logged("version_MD5验证失败"));   // 签名未被修改时照常修复
        // The re-signing message must be absent, and check cleared the log before this second run.
        assertFalse(logged("检测到签名被修改"));
    }

    @Test
    public void restartStartsLauncherActivity() {
        ComponentName launcher = Example.installGame(app);
        // init is not called here, so appContext is assigned by hand before restartProcess.
        FixManager.appContext = app;
        FixManager.getInstance().restartProcess();
        // Restart must start the activity that installGame registered as launcher.
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void failuresLogged() throws Exception {
        // The patch URI names a file that was never written, so its download fails.
        check("{\"version\":{\"file\":\"" + new File(server.getRoot(), "none.patch").toURI() + "\",\"md5\":\"00\"}}");
        await(() -> logged("下载失败"));
        // A FixUrl pointing at a missing file makes openStream throw in CheckThreadTask, which
        // logs the request failure.
        params.put("FixUrl", new File(server.getRoot(), "none.json").toURI().toString());
        FixManager.getInstance().init(app);
        await(() -> logged("请求修复信息失败"));
    }
}
