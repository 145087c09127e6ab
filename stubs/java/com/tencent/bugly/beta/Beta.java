/*
 * Stand-in for the Bugly upgrade service library (com.tencent.bugly.beta), which is not served here and would talk
 * to Tencent's servers. It keeps the listener the app hands it and answers every check with "no new version".
 */
package com.tencent.bugly.beta;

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
        if (listener != null) {
            listener.onUpgradeNoVersion(isManual);
        }
    }
}
