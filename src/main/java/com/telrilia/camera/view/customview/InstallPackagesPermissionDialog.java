package com.telrilia.camera.view.customview;

import android.content.Context;

import com.telrilia.camera.R;

/**
 * Asks for the permission to install the downloaded packages: OK leads to the system setting.
 */
public class InstallPackagesPermissionDialog extends MyDialog {

    public InstallPackagesPermissionDialog(Context context) {
        super(context);
        setContent(R.string.install_packages_permission_tips);
    }
}
