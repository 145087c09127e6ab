package com.telrilia.camera.view.customview;

import android.content.Context;

import com.telrilia.camera.R;

/**
 * Asks for the overlay permission the float window needs: OK leads to the system setting.
 */
public class FloatWindowDialog extends MyDialog {

    public FloatWindowDialog(Context context) {
        super(context);
        setContent(R.string.float_window_permission_tips);
    }
}
