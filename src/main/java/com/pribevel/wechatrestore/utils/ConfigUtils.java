/*
 * Gives a typed, read-only view over a config map already held in memory, reading it the same way
 * CacheUtil reads its preference file. A missing key falls back to the caller's default or to the
 * SysConfigEnum value. A value that fails to parse is logged and falls back to that same default.
 * getObj decodes JSON values with GsonUtil and returns null when the key is absent or empty.
 */
package com.pribevel.wechatrestore.utils;

import android.text.TextUtils;
import android.util.Log;

import com.pribevel.wechatrestore.constants.SysConfigEnum;
import com.pribevel.wechatrestore.utils.gson.GsonUtil;

import java.lang.reflect.Type;
import java.util.Map;

public class ConfigUtils {
    /**
     * Held as given. Later changes to the caller's map are visible through this wrapper.
     */
    private Map<String, String> map;

    private ConfigUtils(Map<String, String> map) {
        this.map = map;
    }

    public static ConfigUtils of(Map<String, String> map) {
        return new ConfigUtils(map);
    }

    /**
     * A missing "ischarge" key counts as charging, so isFree returns false.
     */
    public boolean isFree() {
        boolean ischarge = getConfigBoolean("ischarge", true);
        return !ischarge;
    }

    /**
     * An absent key and an empty value both give null without calling Gson.
     */
    public <T> T getObj(String key, Class<T> tcls) {
        String json = getConfig(key, "");
        return TextUtils.isEmpty(json) ? null : GsonUtil.fromJson(json, tcls);
    }

    public <T> T getObj(String key, Type type) {
        String json = getConfig(key, "");
        return TextUtils.isEmpty(json) ? null : GsonUtil.fromJson(json, type);
    }

    /**
     * Uses containsKey, so a key present with a null value returns null instead of the default.
     * The numeric getters then fail to parse it and fall back to their defaults.
     */
    public String getConfig(String configName, String defaultValue) {
        return map.containsKey(configName) ? map.get(configName) : defaultValue;
    }

    public String getConfig(SysConfigEnum sysconfig) {
        return map.containsKey(sysconfig.getKeyName()) ?
                map.get(sysconfig.getKeyName()) : sysconfig.getValue();
    }

    /**
     * For example, a stored "12x" throws inside Integer.valueOf, is logged, and returns
     * defaultValue unchanged.
     */
    public int getConfigInt(String configName, int defaultValue) {
        String value = getConfig(configName, String.valueOf(defaultValue));
        try {
            defaultValue = Integer.valueOf(value);
        } catch (Exception e) {
            Log.e("lhp", e.getMessage(), e);
        }
        return defaultValue;
    }

    /**
     * Parses the map value or the enum's string default. If that fails, it falls back to the
     * enum's separate int default.
     */
    public int getConfigInt(SysConfigEnum sysconfig) {
        int value;
        try {
            value = Integer.valueOf(getConfig(sysconfig));
        } catch (Exception e) {
            value = sysconfig.getValueInt();
            Log.e("lhp", e.getMessage(), e);
        }
        return value;
    }

    public long getConfigLong(String configName, long defaultValue) {
        String value = getConfig(configName, String.valueOf(defaultValue));
        try {
            defaultValue = Long.valueOf(value);
        } catch (Exception e) {
            Log.e("lhp", e.getMessage(), e);
        }
        return defaultValue;
    }

    /**
     * Works like the int variant but parses a long, with getValueLong as the fallback.
     */
    public long getConfigLong(SysConfigEnum sysconfig) {
        long value;
        try {
            value = Long.valueOf(getConfig(sysconfig));
        } catch (Exception e) {
            value = sysconfig.getValueLong();
            Log.e("lhp", e.getMessage(), e);
        }
        return value;
    }

    public double getConfigDouble(String configName, double defaultValue) {
        String value = getConfig(configName, String.valueOf(defaultValue));
        try {
            defaultValue = Double.valueOf(value);
        } catch (Exception e) {
            Log.e("lhp", e.getMessage(), e);
        }
        return defaultValue;
    }

    /**
     * Works like the int variant but parses a double, with getValueDouble as the fallback.
     */
    public double getConfigDouble(SysConfigEnum sysconfig) {
        double value;
        try {
            value = Double.valueOf(getConfig(sysconfig));
        } catch (Exception e) {
            Log.e("lhp", e.getMessage(), e);
            value = sysconfig.getValueDouble();
        }
        return value;
    }

    /**
     * Boolean.valueOf turns any value other than "true", ignoring case, into false, so a stored
     * "yes" yields false rather than the default.
     */
    public boolean getConfigBoolean(String configName, boolean defaultValue) {
        String value = getConfig(configName, String.valueOf(defaultValue));
        try {
            defaultValue = Boolean.valueOf(value);
        } catch (Exception e) {
            Log.e("lhp", e.getMessage(), e);
        }
        return defaultValue;
    }

    /**
     * Here too, an unrecognised string gives false, not the enum's boolean default.
     */
    public boolean getConfigBoolean(SysConfigEnum sysconfig) {
        boolean value;
        try {
            value = Boolean.valueOf(getConfig(sysconfig));
        } catch (Exception e) {
            Log.e("lhp", e.getMessage(), e);
            value = sysconfig.getValueBoolean();
        }
        return value;
    }
}
