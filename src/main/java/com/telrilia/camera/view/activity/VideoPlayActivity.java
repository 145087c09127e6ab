/*
 * Plays back a video stored on a USB camera device. The file name, type and duration come from the
 * launching Intent, and the play command is sent once the CameraPreview surface reports that its
 * init is complete. Video frames reach the preview through UvcCamera's ADAS frame callback, while
 * the plain frame callback carries 16 kHz PCM audio into an AudioTrack. Device state changes
 * arrive through the ICameraStateChange listener and refresh the seek bar, time labels and play
 * icon on the UI thread. Leaving stops playback on a background thread and returns the lock flag
 * to the caller, and onDestroy unregisters every callback and releases the audio track.
 */
package com.telrilia.camera.view.activity;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrilia.camera.R;
import com.telrilia.camera.base.BaseActivity;
import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.bean.FileBean;
import com.telrilia.camera.iface.ICameraStateChange;
import com.telrilia.camera.manager.AudioFocusManager;
import com.telrilia.camera.manager.CameraStateIml;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.presenter.VideoPlayPresenter;
import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.util.LogUtils;
import com.telrilia.camera.utils.ToastUtils;
import com.telrilia.camera.view.h264.CameraPreview;
import com.telrilia.camera.view.iface.IVideoPlayView;
import com.lorvivan.cameramjpeg.UvcCamera;
import com.serenegiant.usb.IFrameCallback;

public class VideoPlayActivity extends BaseActivity implements IVideoPlayView, View.OnClickListener,
        ICameraStateChange {

    private final String TAG = VideoPlayActivity.class.getSimpleName();
    public static final String KEY_FILEBEAN = "KEYFILEBEAN";
    private LinearLayout bottom_menu;
    private RelativeLayout rootview;
    private RelativeLayout title_layout;
    private TextView title;
    private TextView total_time;
    private TextView current_time;
    private ImageView iv_play;
    private ImageView lock;

    private FileBean mFileBean;
    private SeekBar seekbar;
    private final int WHAT_HIDE_CONTROL_VIEW = 2;
    private final int DELAY_HIDE_TIME = 5 * 1000;
    private VideoPlayPresenter presenter = new VideoPlayPresenter(this, this);
    private final static int SHOW_PROGRESS = 0x10;
    private final static int HIDE_BG_FRAME = 0x11;
    private final static int SHOW_BG_FRAME = 0x12;
    private final static int CLOSE_LOADING = 0x15;
    private CameraPreview mGLSurfaceView;
    private int file_type;
    private boolean isLocked = false;

    /**
     * Runs on the main thread. WHAT_HIDE_CONTROL_VIEW hides the overlay controls. CLOSE_LOADING is
     * posted by exit() after stopVideo returns, and it dismisses the dialog and finishes the
     * activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_HIDE_CONTROL_VIEW:
                    showOrHideMainView(false);
                    break;
                case CLOSE_LOADING:

                    dismisLoadingDialog();
                    finish();
                    break;
            }
        }
    };
    private AudioTrack mAudioTrack;

    /**
     * rootview and mGLSurfaceView are dereferenced here, so initView must have assigned them
     * before these steps run. The listener and the frame callbacks registered here are removed
     * again in onDestroy.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // resetPreview is called with rootview, so rootview must already be assigned at this
        // point.
        resetPreview(rootview);
        adaptResolution();
        CameraStateIml.getInstance().addListener(this);
        UvcCamera.getInstance().setAdasFrameCallback(mGLSurfaceView.getIFrameCallback());
        showOrHideMainView(false);
        initAudio();

    }

    @Override
    protected void onDestroy() {
        // Both UvcCamera callbacks are cleared before the AudioTrack is released, so no later
        // frame is written into a released track.
        super.onDestroy();
        CameraStateIml.getInstance().delListener(this);
        UvcCamera.getInstance().setFrameCallback(null);
        UvcCamera.getInstance().setAdasFrameCallback(null);
        mAudioTrack.stop();
        mAudioTrack.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void init() {


    }

    /**
     * Only these two model strings get a 1280x720 video size. Every other model keeps whatever
     * default CameraPreview uses. initView applies the same model test to the static image size.
     */
    private void adaptResolution() {

        LogUtils.d("机型:" + Build.MODEL);
        if (Build.MODEL.equals("Qualcomm snapdragon")) {
            mGLSurfaceView.setVideoSize(1280, 720);

        } else if (Build.MODEL.contains("ch007")) {
            mGLSurfaceView.setVideoSize(1280, 720);
        }

    }

    /**
     * Audio is 16 kHz, mono, 16-bit PCM. The track buffer is four times the minimum size so that
     * bursty USB frames can queue up. If the minimum is 1280 bytes, for example, the track gets
     * 5120 bytes. A failure here is only printed, which leaves mAudioTrack unassigned.
     */
    public void initAudio() {


        // The callback is registered before the track exists, so mAudioTrack must be assigned
        // before the first frame arrives.
        UvcCamera.getInstance().setFrameCallback(mFrameCallback);
        try {
            int sampleRate = 16000;
            buf_size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buf_size * 4, AudioTrack.MODE_STREAM);

            mAudioTrack.play();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private int buf_size;
    private IFrameCallback mFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(byte[] frame) {
            // Each frame is treated as raw PCM and written whole. In MODE_STREAM this write blocks
            // the callback thread until the track has queued the data.
            mAudioTrack.write(frame, 0, frame.length);
        }
    };
    AudioFocusManager audioFocusManager;

    @Override
    protected int getContentViewId() {
        return R.layout.synmoon_activity_back_play;
    }

    @Override
    protected void initView() {
        // The static frame dimensions must match what the device sends: 1280x720 on the two listed
        // models and 1920x1080 otherwise.
        if (Build.MODEL.contains("ch007") || Build.MODEL.equals("Qualcomm snapdragon")) {
            CameraPreview.ImageHeight = 720;
            CameraPreview.ImageWidth = 1280;
        } else {
            CameraPreview.ImageHeight = 1080;
            CameraPreview.ImageWidth = 1920;
        }


        rootview = (RelativeLayout) findViewById(R.id.id_main_layout);
        title_layout = (RelativeLayout) findViewById(R.id.id_rl_play_title);
        current_time = (TextView) findViewById(R.id.tv_current_time);
        total_time = (TextView) findViewById(R.id.tv_total_time);
        title = (TextView) findViewById(R.id.id_tv_sample_title);
        seekbar = (SeekBar) findViewById(R.id.seekBar);
        bottom_menu = (LinearLayout) findViewById(R.id.id_ll_bottom_menu);
        iv_play = (ImageView) findViewById(R.id.iv_play);
        lock = (ImageView) findViewById(R.id.lock);
        mGLSurfaceView = (CameraPreview) findViewById(R.id.id_sv_camera_backplay);
    }


    /**
     * The lock button is hidden for files that are already locked and on firmware whose version
     * compares below "2.3". The play button, title bar and bottom menu fade in together when shown
     * and disappear without animation when hidden.
     */
    private void showOrHideMainView(boolean isShow) {
        if (file_type == Cmd_Const.FILE_TYPE_LOCK || VideoPlayActivity.versionCompareTo("2.3") < 0) {
            lock.setVisibility(View.GONE);
        } else {
            lock.setVisibility(View.VISIBLE);
        }
        if (isShow) {
            iv_play.startAnimation(getAnimation());
            iv_play.setVisibility(View.VISIBLE);
            title_layout.startAnimation(getAnimation());
            title_layout.setVisibility(View.VISIBLE);
            bottom_menu.startAnimation(getAnimation());
            bottom_menu.setVisibility(View.VISIBLE);
        } else {
            iv_play.setVisibility(View.GONE);
            title_layout.setVisibility(View.GONE);
            bottom_menu.setVisibility(View.GONE);
        }
    }

    /**
     * A missing FILE_TYPE or DURATION extra becomes -1. A missing FILE_NAME leaves fileName null,
     * which sendPlayCmd later reports as an error toast.
     */
    @Override
    protected void initData() {
        mFileBean = new FileBean();
        mFileBean.fileName = getIntent().getStringExtra("FILE_NAME");
        mFileBean.fileType = getIntent().getIntExtra("FILE_TYPE", -1);
        mFileBean.duration = getIntent().getIntExtra("DURATION", -1);
        file_type = mFileBean.fileType;
        title.setText(mFileBean.fileName);
        LogUtils.write("播放视频 " + mFileBean.fileName);
    }

    @Override
    protected void initListener() {
        iv_play.setOnClickListener(this);
        lock.setOnClickListener(this);
        findViewById(R.id.id_ll_sample_back).setOnClickListener(this);
        // Playback can only start once the GL surface has finished initialising, so sendPlayCmd is
        // called from this callback and not from onCreate.
        mGLSurfaceView.setCompleteCallback(new CameraPreview.CompleteCallback() {
            @Override
            public void onInitComplete() {
                LogUtils.d(TAG, "onInitComplete()");
                sendPlayCmd();
            }

            @Override
            public void onPlayComplete() {

            }
        });

        mGLSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility of the play button stands for the visibility of all the controls.
                // Showing them arms the five-second auto-hide, and hiding them leaves any pending
                // hide message in place.
                boolean isShow = iv_play.getVisibility() != View.VISIBLE;
                showOrHideMainView(isShow);
                if (isShow) {
                    timerHideControlView();
                }
            }
        });
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek position is sent only when the drag ends, in the same units as the seek
                // bar's max, which is the file duration. The result is only logged, and the next
                // state change resets the bar to the device's reported position.
                boolean isSuccess = CmdManager.getInstance().seekPlayTime(seekBar.getProgress());
                LogUtils.d("拖动进度到" + seekBar.getProgress() + " isSuccess " + isSuccess);
            }
        });
    }


    /**
     * A new set is built on each call because each of the three views runs its own animation. The
     * fade goes from transparent to opaque over 200 ms.
     */
    private AnimationSet getAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
        alphaAnimation.setDuration(200);
        animationSet.addAnimation(alphaAnimation);
        return animationSet;
    }

    private void timerHideControlView() {
        // Any pending hide is cancelled before a new one is posted, so only one hide message is
        // ever pending and each tap restarts the full 5000 ms.
        closeHideControlView();
        mHandler.sendEmptyMessageDelayed(WHAT_HIDE_CONTROL_VIEW, DELAY_HIDE_TIME);
    }

    private void closeHideControlView() {
        mHandler.removeMessages(WHAT_HIDE_CONTROL_VIEW);
    }

    /**
     * The device reports the playback position separately for small-video mode and regular mode,
     * and the matching field feeds both the label and the bar. A back state of 1 means playing,
     * which shows the pause icon; any other value shows the play icon.
     */
    private void resrefhView() {
        CameraStateBean stateBean = CmdManager.getInstance().getCurrentState();
        String time_total = CameraStateUtil.secondToTimeString(mFileBean.duration);
        String playtime;
        seekbar.setMax(mFileBean.duration);
        if (CmdManager.getInstance().isSupperSmallVideo()) {
            playtime = CameraStateUtil.secondToTimeString(stateBean.getBackDuration122());
            seekbar.setProgress(stateBean.getBackDuration122());
        } else {
            playtime = CameraStateUtil.secondToTimeString(stateBean.getBackDuration());
            seekbar.setProgress(stateBean.getBackDuration());
        }


        current_time.setText(playtime);
        total_time.setText(time_total);
        boolean isPlaying = stateBean.getBackState() == 1;
        iv_play.setImageResource(isPlaying ? R.mipmap.synmoon_play_btn_pause : R.mipmap.synmoon_play_btn_play);
    }

    private void sendPlayCmd() {
        if (mFileBean == null) {
            LogUtils.e("mFileBean == null");
            ToastUtils.showLongToast(this, "mFileBean == null");
            return;
        }
        // The device command runs off the main thread. Front and rear camera files are both sent
        // as FILE_TYPE_VIDEO_FRONT, and every other type is passed through unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int videoType;
                if (mFileBean.fileType == Cmd_Const.FILE_TYPE_VIDEO_FRONT || mFileBean.fileType == Cmd_Const.FILE_TYPE_VIDEO_AFTER) {
                    videoType = Cmd_Const.FILE_TYPE_VIDEO_FRONT;
                } else {
                    videoType = mFileBean.fileType;
                }

                if (TextUtils.isEmpty(mFileBean.fileName)) {
                    showToast(getString(R.string.adas_error_config_is_null));
                } else {
                    CmdManager.getInstance().playVideo(mFileBean.fileName, videoType);
                }
            }
        }).start();
    }

    /**
     * stopVideo is sent only when the reported back state is not 0. The loading dialog is shown
     * first and closed by CLOSE_LOADING once the background thread is done.
     * timeOutCloseLoadingDialog(2000) gives it a two-second limit.
     */
    private void exit() {
        showLoadingDialog();
        timeOutCloseLoadingDialog(2000);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (CmdManager.getInstance().getCurrentState().getBackState() != 0) {
                    CmdManager.getInstance().stopVideo();
                    LogUtils.d("stopVideo() end");
                }
                mHandler.sendEmptyMessage(CLOSE_LOADING);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_play:
                presenter.togglePlay();
                break;
            case R.id.id_ll_sample_back:
                // exit() returns at once, so back() sets the result and finishes before the stop
                // command has completed on its thread.
                exit();
                back(isLocked);
                break;
            case R.id.lock:
                if (VideoPlayActivity.versionCompareTo("2.3") >= 0) {

                    if (CmdManager.getInstance().lock_playback()) {
                        ToastUtils.showLongToast(this, R.string.lock_success);
                        // isLocked becomes true only after lock_playback() reports success. On
                        // firmware below "2.3" it is reset to false.
                        isLocked = true;
                    }
                } else {
                    isLocked = false;
                    ToastUtils.showLongToast(this, R.string.dev_version_not_supper);
                }
                break;
        }
    }

    /**
     * The caller receives result code 11 with KEY_LOCK, which tells it whether this file was
     * locked during playback.
     */
    private void back(boolean isLocked) {
        Intent intent = new Intent(this, PlaybackActivityNew.class);
        intent.putExtra("KEY_LOCK", isLocked);
        setResult(11, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press takes the same exit path as the on-screen back button, and the event is
        // then still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            back(isLocked);
        }
        return super.onKeyDown(keyCode, event);
    }

    public static int versionCompareTo(String versionName) {
        String deviceVersion = CmdManager.getInstance().getDeviceVersion();
        if (deviceVersion != null && deviceVersion.length() > 8) {
            String version;
            int st = deviceVersion.indexOf("_v");
            if (st > 0) {
                version = deviceVersion.substring(st + 4, st + 7);
                return version.compareTo(versionName);
            }
        }
        return -1;
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showLongToast(getApplicationContext(), msg);
            }
        });
    }

    @Override
    public void closeLoading() {

    }

    @Override
    public SeekBar getSeekBar() {
        return seekbar;
    }

    @Override
    public FileBean getFileBean() {
        return mFileBean;
    }

    /**
     * Called by CameraStateIml for the listener registered in onCreate. The refresh is moved onto
     * the UI thread because it touches views.
     */
    @Override
    public void stateChange() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.write("状态变更 " + CmdManager.getInstance().getCurrentState().toString());
                resrefhView();
            }
        });


    }

    public void timerCloseLoading(long delayed) {
    }


}
