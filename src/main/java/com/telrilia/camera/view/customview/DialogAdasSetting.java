package com.telrilia.camera.view.customview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telrilia.camera.R;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.utils.SharedPreferencesUtil;

/**
 * The ADAS settings of the main screen, once ADAS runs: calibrate the vanishing point, or turn the
 * ADAS overlay on or off. The choice goes to the listener.
 */
public class DialogAdasSetting extends BaseDialog {

    public interface OnAdasSetListener {
        void adasAdjust(boolean isAdjust);

        void adasToggle(boolean isOpen);
    }

    private OnAdasSetListener mOnAdasSetListener;

    public DialogAdasSetting() {
    }

    public DialogAdasSetting(ForegroundService service) {
        super(service);
    }

    public void setOnAdasSetListener(OnAdasSetListener listener) {
        mOnAdasSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final boolean isOpen = SharedPreferencesUtil.getAdasToggle(getActivity());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.adas_setting_title)
                .setPositiveButton(R.string.adas_calibrate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnAdasSetListener != null) {
                            mOnAdasSetListener.adasAdjust(true);
                        }
                    }
                })
                .setNeutralButton(isOpen ? R.string.adas_turn_off : R.string.adas_turn_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnAdasSetListener != null) {
                            mOnAdasSetListener.adasToggle(!isOpen);
                        }
                    }
                })
                .create();
    }
}
