/*
 * Stand-in for the anti-cheat SDK's client. Its licence check can't be had here, so initialize
 * always refuses. Cookies are SHA-256 digests of the cookie version, the seed and the user info.
 */
package com.wellbia.xigncode;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XigncodeClient {
    /** What initialize returns: the licence is refused. */
    public static final int LICENSE_REFUSED = 1;

    private static final XigncodeClient sInstance = new XigncodeClient();

    private volatile String mUserInfo = "";

    public static XigncodeClient getInstance() { return sInstance; }

    public int initialize(Activity activity, String license, String param, XigncodeClientSystem.Callback callback) {
        return LICENSE_REFUSED;
    }

    public void cleanup() {}

    public void onPause() {}

    public void onResume() {}

    public void setUserInfo(String info) { mUserInfo = info; }

    public String getCookie() { return cookie("1", ""); }

    public String getCookie2(String seed) { return cookie("2", seed); }

    public String getCookie3(String seed) { return cookie("3", seed); }

    private String cookie(String version, String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((version + "\n" + seed + "\n" + mUserInfo).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
