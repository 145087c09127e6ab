package com.telrilia.camera.manager;

import android.content.Context;

import pub.devrel.easypermissions.EasyPermissions;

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
        return !EasyPermissions.hasPermissions(mContext, permissions);
    }
}
