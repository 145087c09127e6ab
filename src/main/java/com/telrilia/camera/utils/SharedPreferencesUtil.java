/*
 * Keeps the app's settings in one private SharedPreferences file, reopened through sp() on every
 * call. saveData and getData choose the typed put or get call from the runtime type of the value
 * or default, so a key has to be read with a default of the type it was saved as. Each named
 * getter and setter pins one key, its type and the default returned while the key is unset. Every
 * write ends in apply(), so it returns at once and the disk write follows later.
 */
package com.telrilia.camera.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, one key each.
 */
public class SharedPreferencesUtil {

    /**
     * Every method goes through this one name, so changing it would leave earlier saved settings
     * in the old file, unread.
     */
    private static final String FILE_NAME = "camera_setting";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores a value under a key, by the value's type.
     */
    public static void saveData(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        // The checks run Integer, Boolean, Long, Float; any other value, a Double or null
        // included, is stored as text through String.valueOf, so 2.5 (a Double) is saved as "2.5"
        // and null as "null".
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // Without apply() the editor's change would be dropped; apply() updates memory at once and
        // writes the file afterwards, without reporting failure.
        editor.apply();
    }

    /**
     * Reads a key as the type of its default value.
     */
    public static Object getData(Context context, String key, Object defValue) {
        SharedPreferences sp = sp(context);
        // The default must be an Integer, Boolean, Long, Float, String or null; any other type
        // reaches the String cast below and throws ClassCastException. Reading a key stored as
        // another type also throws, since SharedPreferences does not convert.
        if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        }
        return sp.getString(key, (String) defValue);
    }

    /**
     * Unset, this reads false; the same holds for every boolean key below except first_open_ar.
     */
    public static boolean getAdasBackPlay(Context context) {
        return sp(context).getBoolean("adas_back_play", false);
    }

    public static void setAdasBackPlay(Context context, boolean value) {
        sp(context).edit().putBoolean("adas_back_play", value).apply();
    }

    /**
     * Reads "didi" until another sound name is stored.
     */
    public static String getAdasDefaultSound(Context context) {
        return sp(context).getString("adas_default_sound", "didi");
    }

    public static void setAdasDefaultSound(Context context, String value) {
        sp(context).edit().putString("adas_default_sound", value).apply();
    }

    public static boolean getAdasToggle(Context context) {
        return sp(context).getBoolean("adas_toggle", false);
    }

    public static void setAdasToggle(Context context, boolean value) {
        sp(context).edit().putBoolean("adas_toggle", value).apply();
    }

    /**
     * Reads 1 until a channel is stored.
     */
    public static int getAppUpgradeChannel(Context context) {
        return sp(context).getInt("app_upgrade_channel", 1);
    }

    public static void setAppUpgradeChannel(Context context, int value) {
        sp(context).edit().putInt("app_upgrade_channel", value).apply();
    }

    public static boolean getEdogBackPlay(Context context) {
        return sp(context).getBoolean("edog_back_play", false);
    }

    public static void setEdogBackPlay(Context context, boolean value) {
        sp(context).edit().putBoolean("edog_back_play", value).apply();
    }

    public static boolean getEdogMainBtnToggle(Context context) {
        return sp(context).getBoolean("edog_main_toggle", false);
    }

    public static void setEdogMainBtnToggle(Context context, boolean value) {
        sp(context).edit().putBoolean("edog_main_toggle", value).apply();
    }

    public static boolean getEdogSettingBtnToggle(Context context) {
        return sp(context).getBoolean("edog_setting_toggle", false);
    }

    public static void setEdogSettingBtnToggle(Context context, boolean value) {
        sp(context).edit().putBoolean("edog_setting_toggle", value).apply();
    }

    public static String getFloatPos(Context context) {
        return sp(context).getString("float_pos", "");
    }

    public static void setFloatPos(Context context, String value) {
        sp(context).edit().putString("float_pos", value).apply();
    }

    public static String getLastDevVersion(Context context) {
        return sp(context).getString("last_dev_version", "");
    }

    public static void setLastDevVersion(Context context, String value) {
        sp(context).edit().putString("last_dev_version", value).apply();
    }

    /**
     * Reads 1 until a sound model is stored.
     */
    public static int getSoundModel(Context context) {
        return sp(context).getInt("sound_model", 1);
    }

    public static void setSoundModel(Context context, int value) {
        sp(context).edit().putInt("sound_model", value).apply();
    }

    /**
     * Reads "km/h" until another unit string is stored.
     */
    public static String getSpeedUnit(Context context) {
        return sp(context).getString("speed_unit", "km/h");
    }

    public static void setSpeedUnit(Context context, String value) {
        sp(context).edit().putString("speed_unit", value).apply();
    }

    /**
     * Reads 100 until a protocol value is stored.
     */
    public static int getUsbProtocol(Context context) {
        return sp(context).getInt("usb_protocol", 100);
    }

    public static void setUsbProtocol(Context context, int value) {
        sp(context).edit().putInt("usb_protocol", value).apply();
    }

    public static boolean isAutoOpen(Context context) {
        return sp(context).getBoolean("auto_open", false);
    }

    public static void setAutoOpen(Context context, boolean value) {
        sp(context).edit().putBoolean("auto_open", value).apply();
    }

    public static boolean isDevUpgrade(Context context) {
        return sp(context).getBoolean("dev_upgrade", false);
    }

    public static void setDevUpgrade(Context context, boolean value) {
        sp(context).edit().putBoolean("dev_upgrade", value).apply();
    }

    /**
     * Starts true, unlike the other flags, so it stays true until setFirstOpenAr(false) is stored.
     */
    public static boolean isFirstOpenAr(Context context) {
        return sp(context).getBoolean("first_open_ar", true);
    }

    public static void setFirstOpenAr(Context context, boolean value) {
        sp(context).edit().putBoolean("first_open_ar", value).apply();
    }
}
