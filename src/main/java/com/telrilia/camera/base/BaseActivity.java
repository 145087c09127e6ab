package com.telrilia.camera.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.telrilia.camera.manager.ActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. onCreate sets the layout and runs initView, initListener, init and
 * initData in that order, all before a subclass's own onCreate code goes on. The presenters that
 * register through BasePresenter's constructor get the same lifecycle calls as the activity.
 * The loading dialog members may be called from any thread.
 */
public abstract class BaseActivity extends Activity {

    protected Context mContext;

    private final List<BasePresenter<?, ?>> mPresenters = new ArrayList<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mLoadingDialog;
    private String mLoadingMessage;

    private final Runnable mTimeOutClose = new Runnable() {
        @Override
        public void run() {
            dismisLoadingDialog();
        }
    };

    protected abstract int getContentViewId();

    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void init();

    protected abstract void initData();

    /**
     * Called by BasePresenter's constructor, which runs in the subclass's field initialisers.
     */
    void addPresenter(BasePresenter<?, ?> presenter) {
        mPresenters.add(presenter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        ActivityManager.getActivityManager().add(this);
        setContentView(getContentViewId());
        initView();
        initListener();
        init();
        initData();
        for (BasePresenter<?, ?> presenter : mPresenters) {
            presenter.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (BasePresenter<?, ?> presenter : mPresenters) {
            presenter.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (BasePresenter<?, ?> presenter : mPresenters) {
            presenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        for (BasePresenter<?, ?> presenter : mPresenters) {
            presenter.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (BasePresenter<?, ?> presenter : mPresenters) {
            presenter.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (BasePresenter<?, ?> presenter : mPresenters) {
            presenter.onDestroy();
        }
        mUiHandler.removeCallbacks(mTimeOutClose);
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        ActivityManager.getActivityManager().remove(this);
        super.onDestroy();
    }

    /**
     * Shows the modal loading dialog; a second call while it shows changes nothing.
     */
    public void showLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (mLoadingDialog == null) {
                    mLoadingDialog = new ProgressDialog(BaseActivity.this);
                    mLoadingDialog.setCancelable(false);
                    mLoadingDialog.setMessage(mLoadingMessage);
                }
                if (!mLoadingDialog.isShowing()) {
                    mLoadingDialog.show();
                }
            }
        });
    }

    /**
     * Closes the loading dialog and drops a pending time-out. Off the UI thread it is posted there.
     */
    public void dismisLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUiHandler.removeCallbacks(mTimeOutClose);
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Closes the loading dialog after the given time; a new call replaces the earlier time-out.
     */
    public void timeOutCloseLoadingDialog(final long timeMs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUiHandler.removeCallbacks(mTimeOutClose);
                mUiHandler.postDelayed(mTimeOutClose, timeMs);
            }
        });
    }

    public void setLoadingMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingMessage = message;
                if (mLoadingDialog != null) {
                    mLoadingDialog.setMessage(message);
                }
            }
        });
    }

    /**
     * Sizes the preview's root to the largest 16:9 box (the camera's 1280x720 frames) that fits
     * the screen, centred. A null root is left alone.
     */
    protected void resetPreview(RelativeLayout root) {
        if (root == null || root.getLayoutParams() == null) {
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (width * 9 > height * 16) {
            width = height * 16 / 9;
        } else {
            height = width * 9 / 16;
        }
        ViewGroup.LayoutParams params = root.getLayoutParams();
        params.width = width;
        params.height = height;
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        } else if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        root.setLayoutParams(params);
    }
}
