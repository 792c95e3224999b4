/*
 * Persists login state, purchased products and server-supplied config in SharedPreferences, and
 * answers entitlement questions from them. init must be called with a Context before any other
 * method, because every read and write goes through the static context field. Login and product
 * data live in a preference file named after the package. Server config goes into a separate file,
 * so logout's clear leaves the config untouched. Product checks parse the stored userProducts JSON
 * on every call, and the config getters parse stored strings, falling back to caller or enum
 * defaults.
 */
package com.pribevel.wechatrestore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.pribevel.wechatrestore.constants.AbilityEnum;
import com.pribevel.wechatrestore.constants.ProductTypeEnum;
import com.pribevel.wechatrestore.constants.SysConfigEnum;
import com.pribevel.wechatrestore.constants.TimeUnitEnum;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.http.response.UserProduct;
import com.pribevel.wechatrestore.utils.gson.GsonUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheUtil {
    /**
     * Stays null until init runs, and any preference access before that throws a
     * NullPointerException.
     */
    private static Context context;

    private static String PREF_NAME_CONFIG = "xbq_server_config";

    public static void init(Context ctx) {
        context = ctx;
    }

    private static SharedPreferences getSharedPreferences(String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getAppPreferences() {
        return getSharedPreferences(context.getPackageName());
    }

    /**
     * Writes every pair in one commit. Keys that are already stored but absent from the map are
     * kept.
     */
    public static void setConfigs(Map<String, String> configs) {
        SharedPreferences.Editor edit = getSharedPreferences(PREF_NAME_CONFIG).edit();
        for (String key : configs.keySet()) {
            String value = configs.get(key);
            edit.putString(key, value);
        }
        edit.commit();
    }

    /**
     * Stores the full JSON plus the token and username under their own keys, so getToken and
     * getUserPassword need no JSON parsing. Products and configs are then saved separately through
     * their own setters.
     */
    public static void setLoginData(LoginData loginData, String password, boolean isSystemAutoLogin) {
        String loginJson = GsonUtil.toJson(loginData);
        getAppPreferences().edit()
                .putString("loginData", loginJson)
                .putString("loginData.token", loginData.getToken())
                .putString("login.userName", loginData.getUsername())
                .putString("login.password", password)
                .putBoolean("login.system_auto_login", isSystemAutoLogin)
                .commit();
        setUserProducts(loginData.getUserProducts());
        setConfigs(loginData.getConfigs());
    }

    public static void setUserNamePassword(String userName, String password,
                                           boolean isSystemAutoLogin) {
        getAppPreferences().edit()
                .putString("login.userName", userName)
                .putString("login.password", password)
                .putBoolean("login.system_auto_login", isSystemAutoLogin)
                .commit();
    }

    /**
     * Returns null when no username was ever stored. The auto-login flag defaults to true.
     */
    public static UserPassword getUserPassword() {
        SharedPreferences appPreferences = getAppPreferences();
        UserPassword userPassword = null;
        if (appPreferences.contains("login.userName")) {
            String userName = appPreferences.getString("login.userName", "");
            String password = appPreferences.getString("login.password", "");
            boolean isSystemAutoLogin = appPreferences.getBoolean("login.system_auto_login", true);
            userPassword = new UserPassword(userName, password, isSystemAutoLogin);
        }
        return userPassword;
    }

    /**
     * Products are loaded from their own key and override whatever the stored JSON held, so a
     * later setUserProducts call is reflected here.
     */
    public static LoginData getLoginData() {
        LoginData loginData = null;
        if (getAppPreferences().contains("loginData")) {
            String loginJson = getAppPreferences().getString("loginData", "");
            if (!TextUtils.isEmpty(loginJson)) {
                loginData = GsonUtil.fromJson(loginJson, new TypeToken<LoginData>() {
                }.getType());
                List<UserProduct> products = getUserProducts();
                loginData.setUserProducts(products);
            }
        }
        return loginData;
    }

    public static String getToken() {
        return getAppPreferences().getString("loginData.token", "");
    }

    /**
     * The token is treated as three dot-separated parts. The middle part is decoded as URL-safe
     * Base64 into UTF-8 JSON, and its exp value in seconds is multiplied by 1000 and compared with
     * now. For example, exp 1700000000 becomes 1700000000000 ms. A token that does not split into
     * three parts, or a payload that is not JSON, yields false.
     */
    public static boolean isLogin() {
        boolean isLogin = false;
        String token = getToken();
        if (!TextUtils.isEmpty(token)) {
            String[] secs = token.split("\\.");
            if (secs.length == 3) {
                byte[] payloadBeforeDecoded = Base64.decode(secs[1], Base64.URL_SAFE);
                Charset utf8 = Charset.forName("utf-8");
                CharBuffer payloadStr = utf8.decode(ByteBuffer.wrap(payloadBeforeDecoded));
                try {
                    Log.d("lhp", "token payload: " + payloadStr.toString());
                    JSONObject payload = new JSONObject(payloadStr.toString());
                    long expSeconds = payload.optLong("exp",
                            TimeUtils.getTimeAfterNow(1, TimeUnitEnum.DAY).getTime());
                    long expMillSeconds = 1000 * expSeconds;
                    isLogin = expMillSeconds > System.currentTimeMillis();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return isLogin;
    }

    /**
     * Clears only the package-named file, so login, password and products are wiped while the
     * server config is kept.
     */
    public static void logout() {
        getAppPreferences().edit().clear().commit();
    }

    /**
     * Never returns null. An empty stored string, or JSON that parses to null, gives an empty
     * list.
     */
    public static List<UserProduct> getUserProducts() {
        List<UserProduct> userProducts = new ArrayList<>();
        String pruduct = getAppPreferences().getString("userProducts", "");
        if (TextUtils.isEmpty(pruduct)) {
            userProducts = new ArrayList<>();
        } else {
            userProducts = GsonUtil.fromJson(pruduct, new TypeToken<List<UserProduct>>() {
            }.getType());
            if (userProducts == null) {
                userProducts = new ArrayList<>();
            }
        }
        return userProducts;
    }

    /**
     * Stores the list as JSON under userProducts, which getUserProducts, getLoginData and
     * hasProduct all read back.
     */
    public static void setUserProducts(List<UserProduct> userProducts) {
        if (userProducts == null) {
            getAppPreferences().edit().remove("userProducts");
        }
        String productJson = GsonUtil.toJson(userProducts);
        getAppPreferences().edit().putString("userProducts", productJson).commit();
    }

    /**
     * 判断用户是否拥有某产品
     */
    public static boolean hasProduct(ProductTypeEnum product) {
        List<UserProduct> userProducts = getUserProducts();
        UserProduct item = Linq.of(userProducts)
                .first(up -> up.getProductTypeNo() == product.getTypeno() && up.isValid());
        return item != null;
    }

    public static boolean isOcrCommonVip() {
        return hasProduct(ProductTypeEnum.TYPE_OCR_COMMON);
    }

    public static boolean isDocConvertVip() {
        return hasProduct(ProductTypeEnum.TYPE_DOC_CONVERT_VIP);
    }
    /**
     * Maps the ability to its product type and reuses the same ownership check.
     */
    public static boolean canUse(AbilityEnum ability) {
        return hasProduct(ability.getProductType());
    }

    /**
     * 查看微信聊天记录
     */
    public static boolean canViewChat() {
        return false;
    }

    /**
     * 导出微信聊天记录
     */
    public static boolean canExportChat() {
        return false;
    }


    /**
     * 恢复微信图片
     */
    public static boolean canRecoverImage() {
        return false;
    }

    /**
     * 恢复微信视频
     */
    public static boolean canRecoverVideo() {
        return false;
    }


    /**
     * 恢复微信语音
     */
    public static boolean canRecoverVoice() {
        return false;
    }


    /**
     * 恢复微信文件
     */
    public static boolean canRecoverFile() {
        return false;
    }

    /**
     * 免费时段
     */
    public static boolean isFreeTime() {
        // Free time means the IS_CHARGE config is false. When the key was never stored, the enum's
        // own default decides.
        return !getConfigBoolean(SysConfigEnum.IS_CHARGE);
    }

    /**
     * 自动登录
     */
    public static boolean isAutoLogin() {
        // Passes the key name with true as the default, so an unstored key counts as auto-login
        // enabled.
        return CacheUtil.getConfigBoolean(SysConfigEnum.SYSTEM_AUTO_LOGIN.getKeyName(), true);
    }


    public static String getConfig(String configName, String defaultValue) {
        return getSharedPreferences(PREF_NAME_CONFIG).getString(configName, defaultValue);
    }

    public static String getConfig(SysConfigEnum sysconfig) {
        return getSharedPreferences(PREF_NAME_CONFIG).getString(sysconfig.getKeyName(), sysconfig.getValue());
    }

    /**
     * The default is turned into a string so that a missing key parses back to it. A stored value
     * that is not numeric, such as "abc", silently falls back to the default.
     */
    public static int getConfigInt(String configName, int defaultValue) {
        String value = getConfig(configName, String.valueOf(defaultValue));
        try {
            defaultValue = Integer.valueOf(value);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static int getConfigInt(SysConfigEnum sysconfig) {
        return getConfigInt(sysconfig.getKeyName(), sysconfig.getValueInt());
    }

    /**
     * Boolean.valueOf gives true only for "true", ignoring case. Any other stored value, such as
     * "1", yields false rather than the default.
     */
    public static boolean getConfigBoolean(String configName, boolean defaultValue) {
        String value = getConfig(configName, String.valueOf(defaultValue));
        try {
            defaultValue = Boolean.valueOf(value);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static boolean getConfigBoolean(SysConfigEnum sysconfig) {
        return getConfigBoolean(sysconfig.getKeyName(), sysconfig.getValueBoolean());
    }
}
