/*
 * The start command's side of the upgrade jobs (test scope, not part of the app): what the maker's
 * server stand-in serves (host command "serve") and the AMap navigation app installed on the phone
 * at a version ("amap").
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.nio.charset.StandardCharsets;
import java.util.Random;

class Upgrades {
    /**
     * Makes a file of the type and puts it into the server: an app APK ("app"), a camera firmware
     * image ("dev", whose first 16 bytes hold the version name, e.g. SM_v2.2.4_1080P) or an AMap
     * AR app ("ar"). The bytes are random: nothing here installs or runs them.
     */
    static String serve(MakerServer server, String type, int versionCode, String versionName) {
        byte[] data;
        String name;
        if (type.equals("dev")) {
            data = new byte[1024 * 1024];
            name = versionName + ".bin";
        } else if (type.equals("app") || type.equals("ar")) {
            data = new byte[(type.equals("app") ? 2 : 6) * 1024 * 1024];
            name = (type.equals("app") ? "camera-" : "amapauto-") + versionName + ".apk";
        } else {
            return "serve app|dev|ar <versionCode> <versionName>";
        }
        new Random(versionCode).nextBytes(data);
        if (type.equals("dev")) {
            byte[] version = String.format("%-16s", versionName).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(version, 0, data, 0, 16);
        }
        server.putFile(type, name, versionCode, versionName, data);
        return "the maker's server serves " + name + " as " + type + " version " + versionCode + " (" + data.length + " bytes)";
    }

    /** AMap navigation on the phone at a version code, with its launcher screen. */
    static String amap(Application app, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.autonavi.amapauto";
        info.versionCode = versionCode;
        info.versionName = "amap " + versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return "AMap navigation " + versionCode + " is installed";
    }
}
