/*
 * Shows a modal dialog with a title, a message and two buttons, built from a fixed layout when the
 * dialog is constructed. Either button first dismisses the dialog and then reports the click to
 * the optional OnFloatWindonsClickLinteners callback. The title and message can be replaced after
 * construction through the setTitle and setContent overloads.
 */
package com.telrilia.camera.view.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrilia.camera.R;

public class AboutDialog extends Dialog {

	private TextView content = null;
	private TextView title = null;
	private Button dialogCancel = null;
	private Button dialogOk = null;

	private OnFloatWindonsClickLinteners mOnClick = null;

	private Context mContext;
	LayoutInflater inflater;
	private View view;

	public AboutDialog(Context context) {
		super(context, R.style.dialog);
		this.mContext = context;
		inflater = LayoutInflater.from(context);
		// The layout is inflated without a parent and the view fields are filled right after it,
		// so the setters can be used once the constructor returns.
		view = inflater.inflate(R.layout.synmoon_theme_hint_dialog, null);
		setContentView(view);
		// The back key and outside touches do not close the dialog; only the two buttons do.
		this.setCancelable(false);
		initView();
	}

	private void initView() {
		title = (TextView) view.findViewById(R.id.txt_title);
		content = (TextView) view.findViewById(R.id.txt_msg);
		dialogCancel = (Button) view.findViewById(R.id.btn_neg);
		dialogOk = (Button) view.findViewById(R.id.btn_pos);

		title.setText(R.string.dialog_format_title_prompt);
		
		//检查版本
		dialogOk.setText(R.string.check_new_version);

		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal happens before the callback, so the callback runs with the dialog
				// already closed.
				AboutDialog.this.dismiss();
				if (mOnClick != null) {
					mOnClick.onCancel(v);
				}
			}
		});

		dialogOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutDialog.this.dismiss();
				if (mOnClick != null) {
					mOnClick.onOk(v);
				}
			}
		});

	}

	/**
	 * Passing null removes the callback, after which clicks only dismiss the dialog.
	 */
	public void setOnFloatWindonsClickLinteners(OnFloatWindonsClickLinteners onFloatWindonsClickLinteners) {
		mOnClick = onFloatWindonsClickLinteners;
	}

	public interface OnFloatWindonsClickLinteners {
		void onCancel(View view);

		void onOk(View view);
	}

	@Override
	public void show() {
		super.show();
	}

	/**
	 * Writes into the layout's title text view rather than the window title.
	 */
	public void setTitle(String title) {
		this.title.setText(title);
	}

	@Override
	public void setTitle(int title) {
		this.title.setText(title);
	}

	public void setContent(String content) {
		this.content.setText(content);
	}

	public void setContent(int content) {
		this.content.setText(content);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
