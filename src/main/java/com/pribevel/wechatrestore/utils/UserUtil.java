/*
 * Derives a per-device account. The user name is "d" plus the ANDROID_ID secure setting, and the
 * password comes from a SHA-256 hash of that name, so both repeat for one device.
 */
package com.pribevel.wechatrestore.utils;

import android.provider.Settings;

import com.pribevel.wechatrestore.ui.WxRApplication;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 设备账号：用户名取自设备ID，密码由设备ID派生
 */
public class UserUtil {
    public static String getUsername() {
        return "d" + Settings.Secure.getString(WxRApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getPassword() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(getUsername().getBytes());
            // Signum 1 reads the digest as unsigned, and %064x zero-pads it to 64 hex digits
            // before the first 16 are kept.
            return String.format("%064x", new BigInteger(1, digest)).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
