/*
 * Shows a modal tips dialog with a fixed prompt title, a message and a single visible confirm
 * button, using a layout inflated in the constructor. The cancel button is hidden during setup, so
 * the confirm button is the usual way out; it dismisses the dialog and then calls onOk on the
 * optional callback. A title set later overwrites the prompt text.
 */
package com.telrilia.camera.view.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrilia.camera.R;

public class DevUpgradeTipsDialog extends Dialog {

	private TextView content = null;
	private TextView title = null;
	private Button dialogCancel = null;
	private Button dialogOk = null;
	private LinearLayout cancelLayout;
	private LinearLayout okLayout;

	private OnFloatWindonsClickLinteners mOnClick = null;

	private Context mContext;
	LayoutInflater inflater;
	private View view;

	public DevUpgradeTipsDialog(Context context) {
		super(context, R.style.dialog);
		this.mContext = context;
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.float_windows_tips_dialog, null);
		setContentView(view);
		// The back key and outside touches are ignored, so the dialog closes only through a button
		// click or a dismiss call.
		this.setCancelable(false);
		initView();
	}

	private void initView() {
		title = (TextView) view.findViewById(R.id.title);
		content = (TextView) view.findViewById(R.id.content);
		dialogCancel = (Button) view.findViewById(R.id.cancel);
		cancelLayout = (LinearLayout) view.findViewById(R.id.cancel_layout);
		okLayout = (LinearLayout) view.findViewById(R.id.ok_layout);

		// The button is hidden but still wired below, so onCancel is reached only if it is made
		// visible again.
		dialogCancel.setVisibility(View.GONE);
		dialogOk = (Button) view.findViewById(R.id.ok);

		title.setText(R.string.dialog_format_title_prompt);

		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DevUpgradeTipsDialog.this.dismiss();
				if (mOnClick != null) {
					mOnClick.onCancel(v);
				}
			}
		});

		dialogOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, then onOk runs, and only when a callback was set.
				DevUpgradeTipsDialog.this.dismiss();
				if (mOnClick != null) {
					mOnClick.onOk(v);
				}
			}
		});

	}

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

	public void setTitle(String title) {
		this.title.setText(title);
	}

	/**
	 * Overrides Dialog's setTitle so the text goes into the layout's title view instead of the
	 * window title.
	 */
	@Override
	public void setTitle(int title) {
		this.title.setText(title);
	}



	@Override
	public void dismiss() {
		super.dismiss();
	}
}
