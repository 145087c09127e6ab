package com.telrilia.camera.view.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrilia.camera.R;

/**
 * Reusable prompt for the device upgrade, the ADAS activation and the AR download: a message, a
 * progress wheel while waiting, an OK and a Cancel button. It is not cancelable, so it closes
 * through its buttons or its time-out. A button click dismisses it first and then tells the
 * listener, which is dropped when the dialog is dismissed: the next prompt sets its own.
 */
public class DevUpgradeDialog extends Dialog {

    private TextView title;
    private TextView content;
    private ProgressBar progress;
    private Button dialogOk;
    private Button dialogCancel;
    private View view;

    private OnFloatWindonsClickLinteners mOnClick;
    private View.OnClickListener mOnTimeOut;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTimeOut = new Runnable() {
        @Override
        public void run() {
            View.OnClickListener onTimeOut = mOnTimeOut;
            mOnTimeOut = null;
            if (onTimeOut != null) {
                onTimeOut.onClick(view);
            } else {
                dismiss();
            }
        }
    };

    public DevUpgradeDialog(Context context) {
        super(context, R.style.dialog);
        view = LayoutInflater.from(context).inflate(R.layout.dev_upgrade_dialog, null);
        setContentView(view);
        setCancelable(false);
        initView();
    }

    private void initView() {
        title = (TextView) view.findViewById(R.id.title);
        content = (TextView) view.findViewById(R.id.content);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        dialogOk = (Button) view.findViewById(R.id.ok);
        dialogCancel = (Button) view.findViewById(R.id.cancel);
        title.setText(R.string.dialog_format_title_prompt);
        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnFloatWindonsClickLinteners listener = mOnClick;
                dismiss();
                if (listener != null) {
                    listener.onOk(v);
                }
            }
        });
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnFloatWindonsClickLinteners listener = mOnClick;
                dismiss();
                if (listener != null) {
                    listener.onCancel(v);
                }
            }
        });
    }

    public void setContent(String text) {
        content.setText(text);
    }

    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    /**
     * An OK button means the wait is over: a pending time-out is dropped.
     */
    public void showBtnOk() {
        cancelTimeOut();
        dialogOk.setVisibility(View.VISIBLE);
    }

    public void hideBtnOk() {
        dialogOk.setVisibility(View.GONE);
    }

    public void showBtnCancel() {
        dialogCancel.setVisibility(View.VISIBLE);
    }

    public void hideBtnCancel() {
        dialogCancel.setVisibility(View.GONE);
    }

    public void setBtnOkText(String text) {
        dialogOk.setText(text);
    }

    /**
     * Dismisses the dialog after timeMs; a new time-out replaces the earlier one.
     */
    public void timeOutHide(int timeMs) {
        timeOutHide(timeMs, null);
    }

    /**
     * After timeMs calls onTimeOut (with the dialog's view) instead of dismissing it; a new
     * time-out replaces the earlier one.
     */
    public void timeOutHide(int timeMs, View.OnClickListener onTimeOut) {
        cancelTimeOut();
        mOnTimeOut = onTimeOut;
        mHandler.postDelayed(mTimeOut, timeMs);
    }

    private void cancelTimeOut() {
        mHandler.removeCallbacks(mTimeOut);
        mOnTimeOut = null;
    }

    public void setOnFloatWindonsClickLinteners(OnFloatWindonsClickLinteners listener) {
        mOnClick = listener;
    }

    @Override
    public void dismiss() {
        cancelTimeOut();
        mOnClick = null;
        super.dismiss();
    }

    public interface OnFloatWindonsClickLinteners {
        void onOk(View v);

        void onCancel(View v);
    }
}
