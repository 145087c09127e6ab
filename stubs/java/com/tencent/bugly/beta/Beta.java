/*
 * Stand-in for the Bugly upgrade service library (com.tencent.bugly.beta), which is not served here and would talk
 * to Tencent's servers. It keeps the listener the app hands it, tells it a check is running, and answers every check
 * with "no new version", or with a failure when the phone has no network.
 */
package com.tencent.bugly.beta;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

public class Beta {

    public static UpgradeStateListener upgradeStateListener;

    /**
     * A check that the user asked for.
     */
    public static void checkUpgrade() {
        checkUpgrade(true, false);
    }

    public static void checkUpgrade(boolean isManual, boolean isSilence) {
        UpgradeStateListener listener = upgradeStateListener;
        if (listener == null) {
            return;
        }
        listener.onUpgrading(isManual);
        ConnectivityManager cm = (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            listener.onUpgradeFailed(isManual);
        } else {
            listener.onUpgradeNoVersion(isManual);
        }
    }
}
