/*
 * Shared hotfix helpers: the name of the preference file that holds pending-fix markers, a file
 * name taken from a URL, and a check of the app's signing certificate MD5 against the SignMD5 SDK
 * parameter.
 */
package com.welretia.mhotfix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import com.welretia.sdk.WelretiaSDK;

import java.math.BigInteger;
import java.security.MessageDigest;

final class FixUtils {

    static final String PREFS = "mhotfix";   // 记录已下载并验证、待应用的补丁

    static String getFileName(String url) {
        // A URL with no path segments, such as one ending at the host, gives null.
        return Uri.parse(url).getLastPathSegment();
    }

    /**
     * The key is the fix type and any key makes hasPendingFix true. apply writes in the
     * background, unlike the commit used when the markers are cleared.
     */
    static void markFixed(Context context, String fixType) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(fixType, true).apply();
    }

    /**
     * 应用签名证书的md5是否与SDK参数SignMD5一致
     */
    static boolean isSignatureValid(Context context) {
        try {
            // Only the first certificate is hashed. An empty array throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into false.
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            // A missing SignMD5 throws JSONException, so the signature is then reported invalid.
            String signMd5 = WelretiaSDK.getInstance().getSDKParams().getString("SignMD5");
            // Same comparison as Downloader.checkMd5: the digest is padded to 32 hex digits and
            // compared ignoring case. A short value such as "00" can therefore never match.
            return String.format("%032x", new BigInteger(1, digest)).equalsIgnoreCase(signMd5);
        } catch (Exception e) {
            Log.error("获取签名失败:" + e);
            return false;
        }
    }
}
