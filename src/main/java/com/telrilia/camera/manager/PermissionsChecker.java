package com.telrilia.camera.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Tells whether runtime permissions are missing.
 */
public class PermissionsChecker {

    private final Context mContext;

    /**
     * Only keeps the context: a service may build this before its context is attached.
     */
    public PermissionsChecker(Context context) {
        mContext = context;
    }

    /**
     * True when any of the permissions is not granted.
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean lacksPermission(String permission) {
        return mContext.checkPermission(permission, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED;
    }
}
