/*
 * Wraps a non-cancelable Dialog around an inflated layout. The constructor gives both buttons
 * their layout text and a handler that only dismisses. The chained setters replace a button's text
 * and handler and mark it wanted, and show() turns those flags into visibility. A setter called
 * after show() changes visibility only when show() runs again.
 */
package com.telrilia.camera.view.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrilia.camera.R;

/**
 * Hint dialog built in a chain: builder(), then title, message and the buttons wanted, then
 * show(). Only the buttons set are shown (with none set, one that just closes it); a click
 * dismisses the dialog and then runs the button's listener, if any.
 */
public class DialogHintTheme {

    private final Dialog dialog;
    private final TextView txtTitle;
    private final TextView txtMsg;
    private final Button btnNeg;
    private final Button btnPos;
    /**
     * Set by the setters and read only by show(); they are never cleared.
     */
    private boolean showNeg = false;
    private boolean showPos = false;

    public DialogHintTheme(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.synmoon_theme_hint_dialog, null);
        txtTitle = (TextView) view.findViewById(R.id.txt_title);
        txtMsg = (TextView) view.findViewById(R.id.txt_msg);
        btnNeg = (Button) view.findViewById(R.id.btn_neg);
        btnPos = (Button) view.findViewById(R.id.btn_pos);
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        // Default handlers, so a button shown without a setter still closes the dialog and keeps
        // the layout's text.
        setButton(btnNeg, btnNeg.getText().toString(), null);
        setButton(btnPos, btnPos.getText().toString(), null);
    }

    public DialogHintTheme builder() {
        return this;
    }

    public DialogHintTheme setTitle(String title) {
        txtTitle.setText(title);
        return this;
    }

    public DialogHintTheme setMsg(String msg) {
        txtMsg.setText(msg);
        return this;
    }

    /**
     * Calling this again installs a new handler that replaces the earlier one.
     */
    public DialogHintTheme setNegativeButton(String text, View.OnClickListener listener) {
        showNeg = true;
        setButton(btnNeg, text, listener);
        return this;
    }

    public DialogHintTheme setPositiveButton(String text, View.OnClickListener listener) {
        showPos = true;
        setButton(btnPos, text, listener);
        return this;
    }

    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so it closes even if the
                // listener throws.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public DialogHintTheme show() {
        btnNeg.setVisibility(showNeg ? View.VISIBLE : View.GONE);
        // Positive is shown when set or when Negative is not: with neither set, only Positive
        // appears with its layout text and just closes; with only Negative set, Positive is
        // hidden.
        btnPos.setVisibility(showPos || !showNeg ? View.VISIBLE : View.GONE);
        dialog.show();
        return this;
    }
}
