/*
 * Fetches, restores and checks the device license through native code, and turns license result
 * codes into messages. getLicense and restoreLicense both go through get with a restore flag of 0
 * or 1. get makes sure a fixed folder under external storage exists, has the native
 * getLicenseFromServer work with that folder, then runs chmod 644 on license.ini there. isLicensed
 * hands the same folder path to the native checkLicense. GetString turns a result code into
 * Simplified Chinese, English or Traditional Chinese text, chosen by the country value from isZh.
 */
package com.fenrino.adas;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * 授权码获取
 */
public class LicenseInterface extends SmartADAS {

    private static WifiMgr wifiMgr = null;

    /**
     * Implemented in the native library loaded below; it is the only public native here, the other
     * three are private to this class.
     */
    public static native String DeviceID(Context context);
    private static native boolean checkLicense(Context context, String path);
    /**
     * The restore argument is 0 from getLicense and 1 from restoreLicense; the int it returns is
     * passed back unchanged to callers as the error code defined below.
     */
    private static native int getLicenseFromServer(Context context, String path, int restore);
    private static native void setExtraData();

    static {
        // Runs in the static initializer so the library is bound when the class initializes,
        // before any of the native methods above can be called.
        System.loadLibrary("ADAS_PROC");
    }

    /**
     *
     * @param context 应用上下文
     * @return        错误码, 0 -- 成功，其他 -- 失败
     * @function      获取授权码
     */
    public static int getLicense(Context context) {

        // A restore flag of 0 asks the native side for a first-time license rather than a
        // recovery.
        return get(context, 0);

    }

    // 错误码定义
    private final static int STRING_NET_ERROR           = 201; /* 网络错误 */
    /**
     * GetString recognises 0 to 6, 8 and 201; no constant uses 7, so 7 and any other value get the
     * unknown-error message.
     */
    private final static int STRING_UNREGISTER          = 1; /* 设备未授权 */
    private final static int STRING_AUTH_RUN_OUT        = 2; /* 授权数已用完 */
    private final static int STRING_FAILED_SERVER_ERROR = 3; /* 服务器异常 */
    private final static int STRING_IS_LICENSED         = 4; /* 已授权信息 */
    private final static int STRING_RESTORE_NO_RECORD   = 5; /* 恢复授权失败，未找到记录 */
    private final static int STRING_RESTORE_OFTEN       = 6; /* 恢复授权失败，恢复过频繁 */
    private final static int STRING_SUCCESS             = 0; /* 授权成功 */
    private final static int STRING_DATA_ERROR          = 8; /* 数据错误 */

    /**
     *
     * @param context 应用上下文
     * @return        错误码, 0 -- 成功，其他 -- 失败
     * @function      授权过的设备，可以调用该代码进行恢复
     */
    public static int restoreLicense(Context context) {

        // Same path as getLicense with the flag set to 1; codes 5 and 6 below are labelled as
        // restore-specific failures.
        return get(context, 1);

    }

    private static int get(Context context, int restore) {
        int nRet = 0;
        try {
            // The trailing slash lets the chmod below append "license.ini" directly; for example,
            // a storage root of /sdcard gives /sdcard/ followed by the folder name and a slash.
            String licPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fenrino/";
            File licDir = new File(licPath);

            // The folder is created before the native call, which receives this path; mkdirs also
            // creates any missing parent folders.
            if(!licDir.exists())
            {
                licDir.mkdirs();
            }

            nRet = getLicenseFromServer(context, licPath, restore);
            // Runs whatever code the native call returned, and sets license.ini to owner
            // read-write and read-only for everyone else.
            CommandUtil.exec("chmod 644 " + licPath + "license.ini", false);

        } catch (Exception e) {
        }

        return nRet;
    }

    public static boolean isLicensed(Context context) {

        // Uses the same folder path that get hands to getLicenseFromServer, so both native calls
        // look in one place.
        return checkLicense(context, getLicenseName());
    }

    /**
     * Must build exactly the path used in get; if the two diverge, isLicensed checks a different
     * folder from the one licenses are fetched into.
     */
    private static String getLicenseName() {

        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/fenrino/";
    }

    /**
     * Two-level lookup: the switch picks the message for the code, then the country from isZh
     * picks the script. "CN" gives Simplified Chinese, "US" gives English, and any other country
     * from a Chinese locale, such as "TW", gives Traditional Chinese. For example, 201 on a zh-CN
     * device gives the Simplified network-error text.
     */
    private static String GetString(Context context, int nRet) {

        String ret = "";

        String ISO = isZh(context);

        switch (nRet)
        {
            case STRING_SUCCESS:
                if(ISO.equals("CN"))
                {
                    ret = "认证成功";
                }
                else if(ISO.equals("US"))
                {
                    ret = "Success";
                }
                else
                {
                    ret = "認證成功";
                }
                break;
            case STRING_UNREGISTER:
                if(ISO.equals("CN"))
                {
                    ret = "授权失败，设备未授权";
                }
                else if(ISO.equals("US"))
                {
                    ret = "Unregister";
                }
                else
                {
                    ret = "授權失敗， 設備未授權";
                }
                break;
            case STRING_AUTH_RUN_OUT:
                if(ISO.equals("CN"))
                {
                    ret = "授权失败，授权数已用完";
                }
                else if(ISO.equals("US"))
                {
                    ret = "Authorization run out";
                }
                else
                {
                    ret = "授權失敗，授權數已用完";
                }
                break;
            case STRING_FAILED_SERVER_ERROR:
                if(ISO.equals("CN"))
                {
                    ret = "授权失败，服务器异常";
                }
                else if(ISO.equals("US"))
                {
                    ret = "Server error";
                }
                else
                {
                    ret = "授權失敗，服務器異常";
                }
                break;
            case STRING_IS_LICENSED:
                if(ISO.equals("CN"))
                {
                    ret = "已授权，如果不能正常使用，请使用授权恢复";
                }
                else if(ISO.equals("US"))
                {
                    ret = "Device is licensed, please use restore license";
                }
                else
                {
                    ret = "已授權，如果不能正常使用，請使用授權恢復";
                }
                break;
            case STRING_RESTORE_NO_RECORD:
                if(ISO.equals("CN"))
                {
                    ret = "恢复授权失败，未找到记录";
                }
                else if(ISO.equals("US"))
                {
                    ret = "No record";
                }
                else
                {
                    ret = "恢復授權失敗，未找到記錄";
                }
                break;
            case STRING_RESTORE_OFTEN:
                if(ISO.equals("CN"))
                {
                    ret = "恢复授权失败，恢复过频繁";
                }
                else if(ISO.equals("US"))
                {
                    ret = "Over frequency";
                }
                else
                {
                    ret = "恢復授權失敗，恢復過頻繁";
                }
                break;
            case STRING_NET_ERROR:
                if(ISO.equals("CN"))
                {
                    ret = "网络错误";
                }
                else if(ISO.equals("US"))
                {
                    ret = "Network error";
                }
                else
                {
                    ret = "網絡錯誤";
                }
                break;
            case STRING_DATA_ERROR:
                if(ISO.equals("CN"))
                {
                    ret = "数据错误";
                }
                else if(ISO.equals("US"))
                {
                    ret = "Data error";
                }
                else
                {
                    ret = "數據錯誤";
                }
                break;
            // Reached for 7, for negative codes and for any code without a constant above.
            default:
                if(ISO.equals("CN"))
                {
                    ret = "未知错误";
                }
                else if(ISO.equals("US"))
                {
                    ret = "Unknown error";
                }
                else
                {
                    ret = "未知錯誤";
                }
                break;
        }

        return ret;
    }

    // 中文环境返回国家代码，其他语言返回 "US"
    private static String isZh(Context context) {

        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();

        String ISO = "US";
        // endsWith matches any language code ending in "zh"; for example, zh_TW yields "TW", while
        // en_GB leaves "US".
        if(language.endsWith("zh"))
        {
            ISO = country;
        }

        return ISO;
    }

}
