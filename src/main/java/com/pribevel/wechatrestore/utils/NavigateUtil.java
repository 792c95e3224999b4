/*
 * Central place for starting screens. Each go method builds an intent with the extras its target
 * reads, and start() launches it. The receiving activities read the same EXTRA constants, so
 * changing a key here changes both ends. Callers may pass any Context.
 */
package com.pribevel.wechatrestore.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pribevel.wechatrestore.constants.AbilityEnum;
import com.pribevel.wechatrestore.constants.ProductTypeEnum;
import com.pribevel.wechatrestore.ui.activities.BuyProductActivity;
import com.pribevel.wechatrestore.ui.activities.ConvertFileSelectActivity;
import com.pribevel.wechatrestore.ui.activities.FileByContentResolverListActivity;
import com.pribevel.wechatrestore.ui.activities.MainActivity;
import com.pribevel.wechatrestore.ui.activities.OcrFileSelectActivity;
import com.pribevel.wechatrestore.ui.activities.WebViewActivity;

import java.util.ArrayList;

public class NavigateUtil {
    /**
     * The enums are passed as Serializable extras, which every Java enum supports.
     */
    public static final String EXTRA_ABILITY = "ability";
    public static final String EXTRA_FILE_PATHS = "filePaths";
    public static final String EXTRA_URIS = "uris";
    public static final String EXTRA_PRODUCT_TYPE = "productType";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";

    public static void goMainActivity(Context context) {
        start(context, new Intent(context, MainActivity.class));
    }

    public static void goFileByContentResolverListActivity(Context context, AbilityEnum ability) {
        start(context, new Intent(context, FileByContentResolverListActivity.class)
                .putExtra(EXTRA_ABILITY, ability));
    }

    public static void goConvertFileSelectActivity(Context context, AbilityEnum ability,
                                                   ArrayList<String> filePaths, ArrayList<Uri> uris) {
        start(context, fileIntent(context, ConvertFileSelectActivity.class, ability, filePaths, uris));
    }

    /**
     * The same as goConvertFileSelectActivity, with the list arguments in the opposite order; the
     * conversion screen still prefers paths when both lists are given.
     */
    public static void goConvertFileSelectActivityForImage(Context context, AbilityEnum ability,
                                                           ArrayList<Uri> uris, ArrayList<String> imagePaths) {
        goConvertFileSelectActivity(context, ability, imagePaths, uris);
    }

    /**
     * Uses the same extras as the conversion screen but opens the OCR subclass, whose process
     * recognises text instead.
     */
    public static void goOcrFileSelectActivity(Context context, AbilityEnum ability,
                                               ArrayList<Uri> uris, ArrayList<String> imagePaths) {
        start(context, fileIntent(context, OcrFileSelectActivity.class, ability, imagePaths, uris));
    }

    public static void goBuyProductActivity(Context context, ProductTypeEnum product, String title) {
        start(context, new Intent(context, BuyProductActivity.class)
                .putExtra(EXTRA_PRODUCT_TYPE, product).putExtra(EXTRA_TITLE, title));
    }

    public static void goWebViewActivity(Context context, String title, String url) {
        start(context, new Intent(context, WebViewActivity.class)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_URL, url));
    }

    private static Intent fileIntent(Context context, Class<?> cls, AbilityEnum ability,
                                     ArrayList<String> filePaths, ArrayList<Uri> uris) {
        // Both lists are always put, possibly as null. ConvertFileSelectActivity falls back to the
        // URIs only when the path list is null or empty.
        return new Intent(context, cls).putExtra(EXTRA_ABILITY, ability)
                .putStringArrayListExtra(EXTRA_FILE_PATHS, filePaths)
                .putParcelableArrayListExtra(EXTRA_URIS, uris);
    }

    private static void start(Context context, Intent intent) {
        // Starting from a non-activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
