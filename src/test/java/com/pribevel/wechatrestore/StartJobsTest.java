/*
 * Drives the app's start flow under Robolectric against the driver's local server. Each test
 * launches the start activity, answers its permission request, and then checks which screen
 * follows, what ends up in CacheUtil, and which toast or dialog appears. Server settings such as
 * system_auto_login are changed before launch so the flow takes the branch under test. The last
 * test calls CacheUtil.isLogin directly with hand-built tokens whose payload carries an exp in
 * epoch seconds.
 */
package com.pribevel.wechatrestore;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.ui.WxRApplication;
import com.pribevel.wechatrestore.ui.activities.LoginActivity;
import com.pribevel.wechatrestore.ui.activities.MainActivity;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.UserUtil;
import com.pribevel.wechatrestore.utils.gson.GsonUtil;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartJobsTest extends AppDriver {

    @Test
    public void applicationBuildsTheDatabase() {
        // An empty result still proves the ConvertRecord table was created, because SQLite rejects
        // a query on a table that does not exist.
        assertEquals(0, WxRApplication.getDatabase().query("SELECT * FROM ConvertRecord", null).getCount());
    }

    @Test
    public void autoLoginRegistersTheDeviceAccountAndOpensMain() throws Exception {
        Activity start = launch(null);
        answerPermissions(start, true);
        // With the server's default settings, granting the permission leads straight to
        // MainActivity and finishes the start screen. The cached account must be the
        // device-derived UserUtil username with the auto-login flag set.
        assertTrue(next(start) instanceof MainActivity);
        assertTrue(start.isFinishing());
        assertEquals(UserUtil.getUsername(), CacheUtil.getUserPassword().getUserName());
        assertTrue(CacheUtil.getUserPassword().isSystemAutoLogin());
        assertTrue(CacheUtil.isLogin());
    }

    @Test
    public void withoutAutoLoginTheLoginScreenLogsInAndStartGoesOn() throws Exception {
        server.settings.setProperty("system_auto_login", "false");
        Activity start = launch(null);
        answerPermissions(start, true);
        LoginActivity login = next(start);
        // Clicking with both fields empty must only show the toast and must cache nothing.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(CacheUtil.getUserPassword());

        ((EditText) login.findViewById(R.id.etUserName)).setText("demo");
        ((EditText) login.findViewById(R.id.etPassword)).setText("123456");
        login.findViewById(R.id.btnLogin).performClick();
        // The login completes asynchronously, so the test polls until LoginActivity finishes
        // before it reads the result code.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The flag stays false for credentials the user typed in, unlike the auto-login path
        // above.
        assertFalse(CacheUtil.getUserPassword().isSystemAutoLogin());
        // Running onStart again must not issue a second permission request; the last recorded
        // request has to stay the very same object.
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(start);
        assertSame(asked, shadowOf(start).getLastRequestedPermission());
        // Robolectric does not hand the login result back by itself, so the test delivers it with
        // RESULT_OK; only after that may MainActivity follow.
        shadowOf(start).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        assertTrue(next(start) instanceof MainActivity);
    }

    @Test
    public void storedCredentialsLogInWithoutTheLoginScreen() throws Exception {
        server.settings.setProperty("system_auto_login", "false");
        // Credentials cached before launch, with auto-login off on the server, let the start flow
        // log in without the login screen. The vip account's login must then mark the cache as
        // DocConvert VIP.
        CacheUtil.setUserNamePassword("vip", "123456", false);
        Activity start = launch(null);
        answerPermissions(start, true);
        assertTrue(next(start) instanceof MainActivity);
        assertTrue(CacheUtil.isDocConvertVip());
    }

    @Test
    public void refusedLoginShowsTheFailureDialogThenFinishes() throws Exception {
        server.settings.setProperty("system_auto_login", "false");
        // The server refuses this password, so the flow shows the failure dialog, and its positive
        // button closes the start screen.
        CacheUtil.setUserNamePassword("demo", "wrong", false);
        Activity start = launch(null);
        answerPermissions(start, true);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getContentView().getText().toString().contains("登录服务器失败"));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(start.isFinishing());
    }

    @Test
    public void serverDownShowsTheConfigErrorAndStays() throws Exception {
        // With the server stopped, the flow only shows a network-error toast. It starts no
        // activity and leaves the start screen open.
        server.stop();
        Activity start = launch(null);
        answerPermissions(start, true);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络错误"));
        assertNull(nextIntent(start));
        assertFalse(start.isFinishing());
    }

    @Test
    public void deniedPermissionIsExplainedAndCloseFinishes() throws Exception {
        Activity start = launch(null);
        // Refusing the permission brings up a dialog naming the refused permission, and its
        // negative button finishes the start screen.
        answerPermissions(start, false);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getContentView().getText().toString().contains("【写入外部存储】"));
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(start.isFinishing());
    }

    @Test
    public void isLoginFollowsTheTokenExpiry() {
        // With no login data cached, isLogin is false.
        assertFalse(CacheUtil.isLogin());
        long now = System.currentTimeMillis() / 1000;
        // exp is in seconds, so now + 60 expires one minute from now and counts as logged in.
        CacheUtil.setLoginData(loginData(token("{\"exp\":" + (now + 60) + "}")), "p", false);
        assertTrue(CacheUtil.isLogin());
        // A non-ASCII sub in the payload must not stop exp from being read.
        CacheUtil.setLoginData(loginData(token("{\"sub\":\"ÿÿÿ\",\"exp\":" + (now + 60) + "}")), "p", false);
        assertTrue(CacheUtil.isLogin());
        // An exp 60 seconds in the past counts as logged out.
        CacheUtil.setLoginData(loginData(token("{\"exp\":" + (now - 60) + "}")), "p", false);
        assertFalse(CacheUtil.isLogin());
        // A token without dots has no payload part, and isLogin must answer false rather than
        // throw.
        CacheUtil.setLoginData(loginData("no-dots"), "p", false);
        assertFalse(CacheUtil.isLogin());
    }

    /**
     * Only the middle part is real: URL-safe Base64 without padding, as in a JWT. Since isLogin
     * accepts the dummy "h" and "s" parts, it reads only the payload.
     */
    private static String token(String payload) {
        return "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes()) + ".s";
    }

    /**
     * Builds a minimal LoginData through Gson. The token is pasted raw into the JSON, which works
     * because URL-safe Base64 contains no quotes or backslashes.
     */
    private static LoginData loginData(String token) {
        return GsonUtil.fromJson("{\"token\":\"" + token + "\",\"username\":\"u\",\"configs\":{}}", LoginData.class);
    }
}
