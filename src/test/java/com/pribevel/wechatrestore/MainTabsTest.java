/*
 * Tests of MainActivity's home, OCR and Me tabs, run against StubServer. main(user) optionally
 * logs in through HttpManager and stores the reply in CacheUtil before building the activity, so
 * the screen reads that state when it is created. Tests then click views and follow the started
 * intents with nextIntent, pick and next. CacheUtil's cached login, configs and products are read
 * by the activity, and ShadowToast records the messages the app shows.
 */
package com.pribevel.wechatrestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.pribevel.wechatrestore.constants.AbilityEnum;
import com.pribevel.wechatrestore.constants.ProductTypeEnum;
import com.pribevel.wechatrestore.constants.SysConfigEnum;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.UserProduct;
import com.pribevel.wechatrestore.ui.activities.BuyProductActivity;
import com.pribevel.wechatrestore.ui.activities.ConvertFileSelectActivity;
import com.pribevel.wechatrestore.ui.activities.FileByContentResolverListActivity;
import com.pribevel.wechatrestore.ui.activities.LoginActivity;
import com.pribevel.wechatrestore.ui.activities.MainActivity;
import com.pribevel.wechatrestore.ui.activities.OcrFileSelectActivity;
import com.pribevel.wechatrestore.ui.activities.WebViewActivity;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.ConfigUtils;
import com.pribevel.wechatrestore.utils.DialogUtils;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.gson.GsonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTabsTest extends AppDriver {

    /**
     * Logs in over HTTP with password 123456 and caches the reply before the activity exists. With
     * a null user no login is made.
     */
    private MainActivity main(String user) throws Exception {
        if (user != null) {
            CacheUtil.setLoginData(HttpManager.login(user, "123456").getData(), "123456", false);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Only visible TextViews count, Buttons included since they extend TextView. The whole text
     * must be equal, and a hidden view with the same text does not match.
     */
    private static boolean shows(Activity activity, String text) {
        return views(activity.getWindow().getDecorView()).stream().anyMatch(v ->
                v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** Picks the given images in the picker as a user would and hands its answer back to the main screen. */
    private void pick(MainActivity main, Intent request, int... positions) throws Exception {
        // The picker is built straight from the request intent, as Android would do for
        // startActivityForResult. The main activity hears nothing until receiveResult.
        Activity picker = build(request);
        List<View> views = views(picker.getWindow().getDecorView());
        // The first GridView in drawing order is taken as the image grid, and getView builds a
        // fresh item view for each click.
        GridView grid = (GridView) views.stream().filter(v -> v instanceof GridView).findFirst().get();
        for (int position : positions) {
            // Positions are clicked in the order given. ocrTabPicksOneImageIntoTheOcrScreen relies
            // on this: it clicks 1 then 0 and expects only b.png.
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        }
        // The first Button in drawing order is taken as the confirm button that finishes the
        // picker with a result.
        views.stream().filter(v -> v instanceof Button).findFirst().get().performClick();
        // Hands the picker's result code and data to the main activity, matched to the request
        // intent that opened it.
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void homeButtonsOpenTheFileListOfTheirAbility() throws Exception {
        MainActivity main = main(null);
        // buttons and abilities are paired by index, so both arrays must keep the same order and
        // length.
        int[] buttons = {R.id.word2pdf, R.id.excel2pdf, R.id.ppt2pdf, R.id.pdf2word, R.id.pdf2excel, R.id.pdf2ppt,
                R.id.pdf2image, R.id.pdf2tiff, R.id.word2image, R.id.excel2image, R.id.ppt2image, R.id.pdfaddwater};
        AbilityEnum[] abilities = {AbilityEnum.WORD_TO_PDF, AbilityEnum.EXCEL_TO_PDF, AbilityEnum.PPT_TO_PDF,
                AbilityEnum.PDF_TO_WORD, AbilityEnum.PDF_TO_EXCEL, AbilityEnum.PDF_TO_PPT, AbilityEnum.PDF_TO_IMAGE,
                AbilityEnum.PDF_TO_TIFF, AbilityEnum.WORD_TO_IMAGE, AbilityEnum.EXCEL_TO_IMAGE,
                AbilityEnum.PPT_TO_IMAGE, AbilityEnum.PDF_ADD_WATER};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Checked inside the loop because nextIntent consumes one started intent; checking
            // after all the clicks would need twelve calls in order.
            Intent intent = nextIntent(main);
            assertEquals(FileByContentResolverListActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(abilities[i], intent.getSerializableExtra(NavigateUtil.EXTRA_ABILITY));
        }
    }

    @Test
    public void imageToPdfPicksAtMostThreeImagesForTheConversionScreen() throws Exception {
        // Two images go in the media store so the picker has rows at positions 0 and 1.
        FakeMediaStore.register("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.png");
        MainActivity main = main(null);
        main.findViewById(R.id.image2pdf).performClick();
        // With no login the non-member path runs, and the limit is shown as a toast before the
        // picker opens.
        assertEquals("非会员只能选3张图片合并pdf", ShadowToast.getTextOfLatestToast());
        Intent request = nextIntent(main);
        // The limit reaches the picker as the int extra max; a result of 0 would mean the extra is
        // missing.
        assertEquals(3, request.getIntExtra("max", 0));
        // Picking both images stays under the limit of 3. The main screen then starts the
        // conversion screen with their paths, which next waits for because it is started only
        // after the result is handled.
        pick(main, request, 0, 1);
        ConvertFileSelectActivity convert = next(main);
        assertEquals(AbilityEnum.IMAGE_TO_PDF, convert.getIntent().getSerializableExtra(NavigateUtil.EXTRA_ABILITY));
        assertEquals(Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.png"),
                convert.getIntent().getStringArrayListExtra(NavigateUtil.EXTRA_FILE_PATHS));
    }

    @Test
    public void membersPickTwentyImages() throws Exception {
        // Logging in as vip takes the member path: a limit of 20 for both image-to-PDF and OCR,
        // and no limit toast.
        MainActivity main = main("vip");
        main.findViewById(R.id.image2pdf).performClick();
        assertEquals(20, nextIntent(main).getIntExtra("max", 0));
        main.findViewById(R.id.tabOcr).performClick();
        main.findViewById(R.id.vbtnCommonOCR).performClick();
        assertEquals(20, nextIntent(main).getIntExtra("max", 0));
        // No toast at all in this test means neither button showed a limit message.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void buyVipShowsWhileChargingAndOpensThePurchase() throws Exception {
        MainActivity main = main(null);
        // The buy entry shows under the default configs.
        assertTrue(shows(main, "购买VIP"));
        shadowOf(main).clickMenuItem(R.id.menu_buy_vip);
        Intent buy = nextIntent(main);
        assertEquals(BuyProductActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(ProductTypeEnum.TYPE_DOC_CONVERT_VIP, buy.getSerializableExtra(NavigateUtil.EXTRA_PRODUCT_TYPE));

        // The config goes into CacheUtil before free is built, so that activity reads the
        // non-charging state when it is created. A non-charging app hides the buy entry and shows
        // no image-limit toast.
        CacheUtil.setConfigs(Collections.singletonMap("ischarge", "false"));
        MainActivity free = main(null);
        assertFalse(shows(free, "购买VIP"));
        free.findViewById(R.id.image2pdf).performClick();
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void noticeLineRotatesThroughTheRecoveryHistory() throws Exception {
        MainActivity main = main(null);
        // The notice is filled only after background loading, so the test first waits for any
        // text. Each later 5 s of main-looper time then shows the next history entry in order.
        waitFor(() -> !text(main, R.id.tvNotice).isEmpty());
        assertEquals("138****1234  成功转换了3个文档  5分钟前", text(main, R.id.tvNotice));
        // Moves the main looper's clock forward 5 s, running the rotation step posted for that
        // time.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("139****5678  成功识别了2张图片  2小时前", text(main, R.id.tvNotice));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("186****9012  成功转换了1个表格  2天前", text(main, R.id.tvNotice));
    }

    @Test
    public void ocrTabPicksOneImageIntoTheOcrScreen() throws Exception {
        FakeMediaStore.register("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.png");
        MainActivity main = main(null);
        main.findViewById(R.id.tabOcr).performClick();
        main.findViewById(R.id.vbtnCommonOCR).performClick();
        // A non-member may pick one image for OCR, and this is announced before the picker opens.
        assertEquals("非会员只能选1张图片进行识别", ShadowToast.getTextOfLatestToast());
        Intent request = nextIntent(main);
        // With a limit of one, clicking position 1 first keeps b.png and leaves the later click on
        // position 0 without effect.
        pick(main, request, 1, 0);
        OcrFileSelectActivity ocr = next(main);
        assertEquals(Collections.singletonList("/sdcard/DCIM/b.png"),
                ocr.getIntent().getStringArrayListExtra(NavigateUtil.EXTRA_FILE_PATHS));
    }

    @Test
    public void meTabShowsTheUserAndEachMembership() throws Exception {
        // The cached products are replaced after login. Product type 1 expired in 2000, so the
        // doc-convert line reads 已过期, while type 2 runs to 2099 and shows its expiry. The expiry
        // text is parsed with the GsonUtil date pattern.
        MainActivity main = main("vip");
        CacheUtil.setUserProducts(GsonUtil.fromJson("[{productTypeNo:1,limitTime:true,expireTime:'2000-01-01 00:00:00'},"
                + "{productTypeNo:2,limitTime:true,expireTime:'2099-12-31 00:00:00'}]", new TypeToken<List<UserProduct>>() {
        }.getType()));
        main.findViewById(R.id.tabMe).performClick();
        // Idle so the tab's posted UI updates have run before views are read.
        shadowOf(main.getMainLooper()).idle();
        assertEquals("我的", main.getTitle());
        assertEquals("ID: vip", text(main, R.id.tv_user_id));
        assertEquals("[文档转换会员]  已过期\n[文字识别会员] 有效期:2099-12-31 00:00:00", text(main, R.id.tv_vip_info));
        // With the server's default settings the logout button is hidden.
        // logoutClearsTheLoginAndOpensTheLoginScreen turns system_auto_login off to reach it.
        assertFalse(main.findViewById(R.id.btnExitLogin).isShown());
        // Membership decides ability use: the expired doc-convert membership blocks PDF_TO_WORD,
        // and the valid OCR membership allows OCR_COMMON_TEXT.
        assertFalse(CacheUtil.isDocConvertVip() || CacheUtil.canUse(AbilityEnum.PDF_TO_WORD));
        assertTrue(CacheUtil.isOcrCommonVip() && CacheUtil.canUse(AbilityEnum.OCR_COMMON_TEXT));

        main.findViewById(R.id.ll_user_agreenment).performClick();
        WebViewActivity web = next(main);
        // The WebView is taken as the first child of the content frame, so the screen must set it
        // as its content view.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/user_agreement.html", shadowOf(webView).getLastLoadedUrl());
        main.findViewById(R.id.ll_about_us).performClick();
        assertTrue(shows(next(main), "文档转换助手\n版本 1.0"));
    }

    /** Opens the delete dialogs from the Me tab and answers them with the password. */
    private void deleteAccount(MainActivity main, String password) {
        // Two dialogs in a row: a confirmation, then an alert whose EditText with id tvTitle takes
        // the password.
        main.findViewById(R.id.btnDeleteUserBySelf).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the second dialog, shown after the first one's button is handled, exists before
        // it is fetched as the latest alert.
        shadowOf(main.getMainLooper()).idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.tvTitle)).setText(password);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deleteAccountAsksTwiceAndReportsTheServersAnswer() throws Exception {
        // With system_auto_login off on the server, a password login is expected to show the
        // delete button on the Me tab.
        server.settings.setProperty("system_auto_login", "false");
        MainActivity main = main("demo");
        main.findViewById(R.id.tabMe).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.btnDeleteUserBySelf).isShown());
        // Three rounds on the same screen: empty, wrong, then right password. Each round waits for
        // its own toast because the answer may come from a background request.
        deleteAccount(main, "");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        deleteAccount(main, "wrong");
        // The wait keys on the failure prefix, so the empty-password toast left from the previous
        // round cannot end it early.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("注销失败"));
        assertEquals("注销失败，密码错误", ShadowToast.getTextOfLatestToast());
        deleteAccount(main, "123456");
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals("注销成功"));
        // Success opens LoginActivity and clears the cached login at once, and the Me tab then
        // shows the logged-out text.
        assertTrue(next(main) instanceof LoginActivity);
        assertFalse(CacheUtil.isLogin());
        assertEquals("未登录", text(main, R.id.tv_user_id));
        // The account is removed on the server as well: a new login for demo fails.
        assertFalse(HttpManager.login("demo", "123456").isOk());
    }

    @Test
    public void logoutClearsTheLoginAndOpensTheLoginScreen() throws Exception {
        server.settings.setProperty("system_auto_login", "false");
        MainActivity main = main("vip");
        main.findViewById(R.id.tabMe).performClick();
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.btnExitLogin).performClick();
        // Logout is local: the user id and the button change at once, with no wait, before the
        // login screen is looked for.
        assertEquals("未登录", text(main, R.id.tv_user_id));
        assertFalse(main.findViewById(R.id.btnExitLogin).isShown());
        assertTrue(next(main) instanceof LoginActivity);
    }

    @Test
    public void loadingDialogsStackAndAlertsShow() throws Exception {
        MainActivity main = main(null);
        // Loading dialogs stack, and hideLoading closes the newest one first. The first dialog is
        // still open after one call and closed after the second.
        DialogUtils.showLoading(main, false);
        Dialog first = ShadowDialog.getLatestDialog();
        DialogUtils.showLoading(main, "提示", "second", true);
        Dialog second = ShadowDialog.getLatestDialog();
        DialogUtils.hideLoading();
        assertTrue(first.isShowing() && !second.isShowing());
        DialogUtils.hideLoading();
        assertFalse(first.isShowing());
        DialogUtils.showAlert(main, "消息");
        assertEquals("消息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void configReadsAreTypedWithDefaults() {
        // One map covers each reader: a boolean key, an int that parses, one that does not, a
        // double and a JSON object.
        Map<String, String> map = new HashMap<>();
        map.put("ischarge", "false");
        map.put("n", "12");
        map.put("bad", "x");
        map.put("d", "1.5");
        map.put("obj", "{\"a\":\"b\"}");
        ConfigUtils configs = ConfigUtils.of(map);
        // isFree follows ischarge being false.
        assertTrue(configs.isFree());
        assertFalse(configs.getConfigBoolean(SysConfigEnum.IS_CHARGE));
        // SYSTEM_AUTO_LOGIN is absent from the map yet reads true, so the enum key brings its own
        // default.
        assertTrue(configs.getConfigBoolean(SysConfigEnum.SYSTEM_AUTO_LOGIN));
        assertEquals(12, configs.getConfigInt("n", 0));
        // "x" does not parse, so the given default 7 comes back instead of an exception.
        assertEquals(7, configs.getConfigInt("bad", 7));
        assertEquals(12L, configs.getConfigLong("n", 0));
        assertEquals(1.5, configs.getConfigDouble("d", 0), 0);
        // getObj parses the stored JSON text into the given class, here a Map with a == b.
        assertEquals("b", configs.getObj("obj", Map.class).get("a"));
        // Once set in CacheUtil, the same map becomes the app-wide configs, read back through
        // CacheUtil's own helpers with their own defaults.
        CacheUtil.setConfigs(map);
        assertTrue(CacheUtil.isFreeTime());
        assertEquals(3, CacheUtil.getConfigInt("bad", 3));
    }
}
