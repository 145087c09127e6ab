package com.telrilia.camera.view.customview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.telrilia.camera.R;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.utils.SharedPreferencesUtil;

/**
 * The ADAS settings of the main screen, once ADAS runs: turn ADAS (its overlay and warnings) on or
 * off, which leaves the dialog open with the new state, or calibrate the vanishing point, which
 * closes it. The choice goes to the listener.
 */
public class DialogAdasSetting extends BaseDialog {

    public interface OnAdasSetListener {
        void adasAdjust(boolean isAdjust);

        void adasToggle(boolean isOpen);
    }

    private OnAdasSetListener mOnAdasSetListener;
    private Button mToggle;

    public DialogAdasSetting() {
    }

    public DialogAdasSetting(ForegroundService service) {
        super(service);
    }

    public void setOnAdasSetListener(OnAdasSetListener listener) {
        mOnAdasSetListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_adas_setting, null);
        mToggle = (Button) view.findViewById(R.id.adas_toggle);
        showToggle();
        mToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnAdasSetListener != null) {
                    mOnAdasSetListener.adasToggle(!SharedPreferencesUtil.getAdasToggle(getActivity()));
                }
                showToggle();
            }
        });
        view.findViewById(R.id.adas_calibrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnAdasSetListener listener = mOnAdasSetListener;
                dismiss();
                if (listener != null) {
                    listener.adasAdjust(true);
                }
            }
        });
        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) getResources().getDimension(R.dimen.adas_dialog_width);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    /** The toggle says what a tap does: turn ADAS off while it is on, and on while it is off. */
    private void showToggle() {
        mToggle.setText(SharedPreferencesUtil.getAdasToggle(getActivity()) ? R.string.adas_turn_off : R.string.adas_turn_on);
    }
}
