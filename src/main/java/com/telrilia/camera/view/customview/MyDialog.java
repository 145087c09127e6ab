/*
 * Builds a two-button prompt that cannot be cancelled, from float_windows_tips_dialog, with a
 * default title and OK label. The constructor inflates the layout and wires the buttons. The
 * setters can then change the title or content or hide Cancel. Either button closes the dialog
 * before telling the registered listener which one was pressed.
 */
package com.telrilia.camera.view.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrilia.camera.R;

public class MyDialog extends Dialog {
    private TextView title = null;
    private TextView content = null;

    private Button dialogCancel = null;
    private Button dialogOk = null;
    private OnFloatWindonsClickLinteners mOnClick = null;
    private View view;
    LayoutInflater inflater;
    private Context mContext;

    public MyDialog(Context context) {
        super(context, R.style.dialog);
        mContext = context;
        inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.float_windows_tips_dialog, null);
        setContentView(view);
        // With cancelable off, Back and touches outside do nothing, so the dialog closes through
        // its buttons or a call to dismiss.
        setCancelable(false);
        initView();
    }

    private void initView() {
        title = (TextView) view.findViewById(R.id.title);
        content = (TextView) view.findViewById(R.id.content);
        dialogCancel = (Button) view.findViewById(R.id.cancel);
        dialogOk = (Button) view.findViewById(R.id.ok);
        title.setText(R.string.dialog_format_title_prompt);
        dialogOk.setText(R.string.ok);

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the dialog closes even when no listener is
                // set.
                dismiss();
                if (mOnClick != null) {
                    mOnClick.onCancel(v);
                }
            }
        });
        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mOnClick != null) {
                    mOnClick.onOk(v);
                }
            }
        });

    }

    public void setOnFloatWindonsClickLinteners(OnFloatWindonsClickLinteners listener) {
        this.mOnClick = listener;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Both setTitle forms write into the layout's title view rather than the window title.
     */
    public void setTitle(String title) {
        this.title.setText(title);
    }

    @Override
    public void setTitle(int id) {
        title.setText(id);
    }

    public void setContent(String content) {
        this.content.setText(content);
    }

    public void setContent(int id) {
        content.setText(id);
    }

    /**
     * GONE also frees the button's space in the layout, unlike INVISIBLE.
     */
    public void hideBtnCancel() {
        dialogCancel.setVisibility(View.GONE);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Both callbacks receive the button that was clicked, after the dialog has been dismissed.
     */
    public interface OnFloatWindonsClickLinteners {
        void onOk(View v);

        void onCancel(View v);
    }

}
