/*
 * Abstract DialogFragment base that holds an optional ForegroundService reference and an init flag
 * for subclasses.
 */
package com.telrilia.camera.view.customview;

import android.app.DialogFragment;

import com.telrilia.camera.service.ForegroundService;

/**
 * 对话框的基类
 * 
 * 
 */
public abstract class BaseDialog extends DialogFragment {

	protected boolean mIsInit;
	protected ForegroundService mService;

	public BaseDialog(ForegroundService service) {
		mService = service;
	}

	/**
	 * Leaves mService null; Android re-creates fragments through a public no-argument constructor.
	 */
	public BaseDialog() {
	}

}
