/*
 * Shows a short toast through the application context, so callers need no Activity.
 */
package com.pribevel.wechatrestore.utils;

import android.widget.Toast;

import com.pribevel.wechatrestore.ui.WxRApplication;

public class ToastUtil {
    public static void showToast(String message) {
        Toast.makeText(WxRApplication.getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
