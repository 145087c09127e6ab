/*
 * Drives the main dash-camera screen. Frames from UvcCamera are rendered into a GLSurfaceView, the
 * device state held by CmdManager is shown as icons and menus, and toggle commands (record, mute,
 * lock, camera, preview model, image tuning) are sent on worker threads. A single main-thread
 * Handler carries the timed work: a 40 ms render loop, a 1 s retry of presenter.initModel, delayed
 * menu hiding, and UI updates posted from GL, USB and command threads. ForegroundService, bound in
 * onResume and unbound in onDestroy, feeds the ADAS overlay, while location updates drive an
 * optional speed and heading readout.
 */
package com.telrilia.camera;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.amapauto.GaoDeBroastCast;
import com.telrilia.camera.adas.IAdasService;
import com.telrilia.camera.adas.bean.DrawInfo;
import com.telrilia.camera.adas.ui.SVDrawRectangle;
import com.telrilia.camera.appupgrade.DownloadApkBean;
import com.telrilia.camera.appupgrade.FileDownloadInterface;
import com.telrilia.camera.appupgrade.UpgradeManager;
import com.telrilia.camera.base.BaseActivity;
import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.http.HttpRequest;
import com.telrilia.camera.iface.ICameraStateChange;
import com.telrilia.camera.iface.ICoreClientCallback;
import com.telrilia.camera.iface.IProgressBack;
import com.telrilia.camera.manager.CameraStateIml;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.presenter.MainPresenter;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.service.MediaService;
import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.utils.Const;
import com.telrilia.camera.utils.LogUtils;
import com.telrilia.camera.utils.SharedPreferencesUtil;
import com.telrilia.camera.utils.ToastUtils;
import com.telrilia.camera.view.activity.PlaybackActivity;
import com.telrilia.camera.view.activity.PlaybackActivityNew;
import com.telrilia.camera.view.customview.DevUpgradeDialog;
import com.telrilia.camera.view.customview.DialogAdasSetting;
import com.telrilia.camera.view.customview.FloatWindowDialog;
import com.telrilia.camera.view.h264.CacheQueueManager;
import com.telrilia.camera.view.h264.CameraPreview;
import com.telrilia.camera.view.h264.Utils;
import com.telrilia.camera.view.iface.IMainView;
import com.telrilia.camera.view.iface.IResult;
import com.hdsc.edog.view.RingView;
import com.lorvivan.cameramjpeg.UvcCamera;
import com.tencent.bugly.beta.Beta;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements IMainView for MainPresenter callbacks, the click listener shared by the menu
 * controls, the GL holder callback, and ICoreClientCallback, which UvcCamera calls once onCreate
 * registers this screen with addListener.
 */
public class MainActivity extends BaseActivity implements IMainView, View.OnClickListener, SurfaceHolder.Callback, ICoreClientCallback {

    /**
     * Request codes passed to presenter.checkPermission and matched in onRequestPermissionsResult,
     * where REQUEST_CODE and REQUEST_CODE_INSERT_USB start the camera once the permission is
     * granted.
     */
    public static final int REQUEST_CODE_INSERT_USB = 1;
    public static final int REQUEST_CODE_PHOTO = 2;
    public static final int REQUEST_CODE_APP_UPGRESS = 3;
    public static final int REQUEST_CODE = 0;

    /**
     * Built during field initialisation with this activity as both context and view, so it already
     * exists when onCreate and the later callbacks use it.
     */
    private MainPresenter presenter = new MainPresenter(this, this);

    private GLSurfaceView surfaceview;
    private CameraPreview mCameraPreview;
    private RelativeLayout rootview;
    public static boolean isMinMode = false;
    public static int startMuteTime = 0;
    public static int GetUSER_ID = 0;
    private boolean onlyOnce = false;
    private boolean isPreview = false;
    /**
     * Cached answer to CmdManager.isDoubleCamera: -1 means not yet asked, 1 means two cameras and
     * 0 means one. resrefhStateView fills it once, and showOrHideRightMenuAnimation shows the
     * right menu only when it is 1.
     */
    private int isDoubleCamera = -1;
    /**
     * Same -1/1/0 cache for isSupportKaiYiAdas, filled in resrefhStateView. setAdasEnable only
     * compares it with -1, so once the question has been asked the overlay may be shown whatever
     * the answer was.
     */
    private int isSupportAdasForDev = -1;
    private boolean isReportData = false;//是否上传设备信息
    /**
     * Time in ms of the last ADAS start attempt or refused click. The middle ADAS button loads
     * again only once more than 5000 ms have passed since it; 0 means no attempt and always passes
     * that test.
     */
    private long adaStartime = 0L;
    /**
     * True while the calibration hint and speed label are shown. The ADAS draw callback flips it
     * only when the credibility flag changes, so the views are not reset on every result.
     */
    private boolean mIsShowCalibrate;

    static {

        // Runs when the class is first loaded and loads the native crypto library on every device
        // model except the one named here.
        if (!Build.MODEL.equals("sp9853i_1h10_vmm")) {
            System.loadLibrary("crypto");
        }
    }

    private RelativeLayout mTopLayout;
    private SVDrawRectangle mSVDraw;
    private ImageView mStateRecord, mToggleCamera, mToggleWindow;
    private FloatWindowDialog mFloatWindowDialog;
    private TextView mTvSpeed, mTvCalibrate;
    private TextView mTvCheck, mTvCancel;
    private RelativeLayout mLayoutMenu;
    private RelativeLayout mLayoutRecord;
    private RelativeLayout mLayoutSnap;
    private RelativeLayout mLayoutBackPlay;
    private RelativeLayout mLayoutToggleCamera;
    private RelativeLayout mLayoutToggleWindow;
    private LinearLayout mMenuRightLayout, mMenuLeftLayout;
    private LinearLayout mLyaoutArProgress;
    private TextView mTvArProgress;
    private ImageView mIvMiddleArControl;
    private LinearLayout id_ly_middle_ar;
    private RelativeLayout mLayoutPlayBack;
    private RelativeLayout mLayoutVoice;
    private ImageView mIvVoiceIcon;
    private DevUpgradeDialog dialog;
    private RelativeLayout mLayoutBrightness;
    private SeekBar brightnessSeekBar;
    private RelativeLayout mLayoutLock;
    private ImageView mIvLockIcon;
    private ImageView mIvMiddleBrightnessControl;
    private ImageView mIvMiddleSet;
    private ImageView mIvRecordIcon;
    private ImageView mIvMiddleBackPlay;
    private ImageView mIvMiddleAdas;
    private LinearLayout mMiddleLayout;
    private LinearLayout mMenuMainLayout;
    private TextView resolution;

    private LinearLayout gps_backgroup;
    private ImageView direction;
    private ImageView speed_01;
    private ImageView speed_02;
    private ImageView speed_03;

    /**
     * Ten seconds of inactivity before the menus (WHAT_HIDE_CONTROL_VIEW) or the brightness bar
     * (WHAT_HIDE_BRIGHTNESS) are hidden.
     */
    private final int DELAY_HIDE_TIME = 10 * 1000;
    /**
     * Message codes for mHandler, each handled by one case of its switch.
     */
    private final int WHAT_RESREFH_VIEW = 0;
    private final int WHAT_UPDATE_NO_SIGNAL = 1;
    private final int WHAT_HIDE_CONTROL_VIEW = 2;
    private final int WHAT_HIDE_BRIGHTNESS = 3;
    private final int WHAT_TOAST = 5;
    private final int WHAT_HIDE_LOADING_DIALOG = 7;
    private final int WHAT_UPDATE_RECORD_STATE = 10;
    private final int WHAT_DRAW = 30;
    private final int WHAT_RESET_REPORT_DATA = 40;
    private final int WHAT_INIT_CMD = 60;
    private final int WHAT_START_SERVICE = 70;
    private int wifiState = -1;
    private RelativeLayout wifi_tips_layout = null;
    /**
     * 服务绑定状态，true 为绑定成功
     */
    private boolean isServiceConnection = false;
    /**
     * 屏幕宽和屏幕高
     */
    private int screenWidth = 0;
    private int screenHight = 0;

    /**
     * Created on the main thread during field setup, so its messages run on the UI thread and
     * other threads post here to touch views. The draw, init and camera-start cases reschedule
     * themselves, which is why onDestroy clears every pending message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted by resrefhView on the presenter's behalf; lets the presenter show its
                // format-card dialog if needed, then redraws all state icons.
                case WHAT_RESREFH_VIEW:
                    presenter.showFormatSdDialog();
                    resrefhStateView();
                    break;
                // msg.obj carries the boxed Boolean set by sendNoSignalMessage; true puts up the
                // no-signal background.
                case WHAT_UPDATE_NO_SIGNAL:
                    boolean noSignal = (boolean) msg.obj;
                    showNoSignal(noSignal);
                    break;
                case WHAT_HIDE_CONTROL_VIEW:
                    showOrHideMiddleMenuAnimation(false);
                    showOrHideRightMenuAnimation(false);
                    showOrHideLeftMenuAnimation(false);
                    break;
                case WHAT_HIDE_BRIGHTNESS:
                    showOrHideBrightnessAnimation(false);
                    break;
                case WHAT_TOAST:
                    String text = (String) msg.obj;
                    ToastUtils.showLongToast(getApplicationContext(), text);
                    break;
                case WHAT_HIDE_LOADING_DIALOG:
                    dismisLoadingDialog();
                    break;
                // Only the blinking record dot is updated here, and only when CmdManager has a
                // state to read.
                case WHAT_UPDATE_RECORD_STATE:
                    CameraStateBean currentState = CmdManager.getInstance().getCurrentState();
                    if (currentState != null) {
                        mStateRecord.setVisibility(currentState.isCam_rec_state() ? View.VISIBLE : View.GONE);
                    }
                    break;
                case WHAT_DRAW:
                    draw();
                    break;
                // Arrives 300 ms after the last resetReportData call, so a burst of calls clears
                // the flag only once.
                case WHAT_RESET_REPORT_DATA:
                    isReportData = false;
                    break;
                // Repeats every 1000 ms until presenter.initModel reports success. onResume arms
                // it, onInit replaces it with an immediate run, and goPlayBackActivity cancels it.
                case WHAT_INIT_CMD:
                    if (!presenter.initModel()) {
                        mHandler.sendEmptyMessageDelayed(WHAT_INIT_CMD, 1000);
                    }
                    break;
                case WHAT_START_SERVICE:
                    if (!UvcCamera.getInstance().isInit()) {
                        presenter.startCamera(null);
                    }
                    // On the models that take this path, the check repeats every 2 s until the screen
                    // is destroyed. The camera is restarted whenever UvcCamera reports it is not
                    // initialised.
                    mHandler.sendEmptyMessageDelayed(WHAT_START_SERVICE, 2000);
                    break;
            }
        }
    };

    /**
     * Handles the USB attach and detach broadcasts registered in onCreate. Nothing is done while
     * the stored USB protocol reads 100. Attach is only logged; detach acts only for the one
     * product id and vendor id pair tested below.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SharedPreferencesUtil.getUsbProtocol(getApplicationContext()) == 100) {
                return;
            }
            UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
            LogUtils.d(" USBUtil productid:" + device.getProductId());
            LogUtils.d(" USBUtil vendorid:" + device.getVendorId());
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                LogUtils.d("USBUtil", "插");
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    && device.getProductId() == 5734 && device.getVendorId() == 2385) {
                LogUtils.d("USBUtil", "拔");
                UvcCamera.getInstance().releaseUvccamera();
                // Replaces the current state with a new one holding a zeroed 512-byte frame.
                // Because resrefhStateView returns early only on a null frame, it then redraws the
                // icons from this blank state.
                CameraStateBean state = new CameraStateBean();
                state.setStateFrame(new byte[512]);
                CmdManager.getInstance().setCurrentState(state);
                sendNoSignalMessage(true);
                showNoSignal(true);
                resrefhStateView();
            }
        }
    };

    /**
     * 定时请求刷新 GL 画面
     */
    private void draw() {
        // Asks the GL thread for one frame every 40 ms, about 25 per second. While surfaceview is
        // still unset the loop keeps polling without rendering. Since the render mode is
        // RENDERMODE_WHEN_DIRTY, this loop alone paces onDrawFrame.
        if (surfaceview == null) {
            mHandler.sendEmptyMessageDelayed(WHAT_DRAW, 40);
            return;
        }
        surfaceview.requestRender();
        mHandler.sendEmptyMessageDelayed(WHAT_DRAW, 40);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.synmoon_activity_main;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("mainActivity onCreate()");
        resetPreview(rootview);
        // Resets the frame filter count of the shared cache queue to 0 before the preview starts.
        CacheQueueManager.getInstance().setfilterCount(0);
        String usbPath = (String) SharedPreferencesUtil.getData(this, "usb_path", "");
        if (usbPath != null && !usbPath.equals("")) {
            // Keeps the stored path up to and including its second slash as the device search
            // prefix: for "/dev/bus/usb/001/002", indexOf('/', 1) is 4, giving "/dev/". With no
            // second slash indexOf returns -1 and the prefix is empty.
            String devPath = usbPath.substring(0, usbPath.indexOf('/', 1) + 1);
            UvcCamera.getInstance().setSerachDevpath(devPath);
            LogUtils.d("SharedPreferencesUtil.getUsbPath(this) = " + usbPath + " setSerachDevpath " + devPath);
        }

        // Subscribes to UvcCamera's ICoreClientCallback events (onInit, OnInitPreview, detach);
        // onDestroy removes this listener again.
        UvcCamera.getInstance().addListener(this);
        IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, usbFilter);
        // Directories are created here only if the permission is already held; otherwise
        // onRequestPermissionsResult creates them and starts the camera after the grant.
        if (presenter.checkPermission(REQUEST_CODE)) {
            App.createDir();
        }
        // On these two models the camera is started by the WHAT_START_SERVICE poll, first after
        // 2000 ms; on all others it is started once right away.
        if (Build.MODEL.equals("uis8581a2h10_Automotive") || Build.MODEL.equals("ac8257_demo")) {
            mHandler.sendEmptyMessageDelayed(WHAT_START_SERVICE, 2000);
        } else {
            presenter.startCamera(null);
        }
        showCameraMjpeg();
        showOrHideLocationInfo();
        showOrHideMiddleMenuAnimation(false);
        // Starts the render loop in draw(), after showCameraMjpeg has attached the renderer.
        mHandler.sendEmptyMessage(WHAT_DRAW);
        // From Android 8.0 (API 26) a service that promotes itself to the foreground is started
        // with startForegroundService; older releases use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, ForegroundService.class));
        } else {
            startService(new Intent(this, ForegroundService.class));
        }
        initIQ();
        presenter.getSanction(10000);
        dialog = new DevUpgradeDialog(this);
        mLoctionManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        location(mLoctionManager);

        Beta.checkUpgrade(false, true);
        getScreenSize();
    }

    /**
     * 获取分辨率
     */
    private void getScreenSize() {
        // Reads the default display's pixel size into screenWidth and screenHight; without a
        // window service the fields take the values of a fresh DisplayMetrics.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        screenWidth = dm.widthPixels;
        screenHight = dm.heightPixels;
    }

    /**
     * Mirrors the stored device-upgrade flag. While it is set, a progress dialog with the OK
     * button hidden is shown and closes itself after 20 s; when it is clear, the dialog is
     * dismissed. OnInitPreview clears the flag once the device comes back.
     */
    private void showDevUpgrade() {
        boolean isDevUpgrade = SharedPreferencesUtil.isDevUpgrade(this);
        if (dialog == null) {
            dialog = new DevUpgradeDialog(this);
        }
        if (isDevUpgrade) {
            dialog.setContent(getString(R.string.dev_reset_content));
            dialog.showProgress();
            dialog.hideBtnOk();
            dialog.timeOutHide(20 * 1000);
            dialog.setBtnOkText(getString(R.string.dialog_btn_ok));
            dialog.show();
        } else {
            dialog.dismiss();
        }
    }

    private void showOrHideLocationInfo() {
        // Config.isShowSpeed decides here whether the GPS speed and heading views are on screen;
        // GpsLocationListener checks the same flag before updating them.
        if (Config.isShowSpeed()) {
            gps_backgroup.setVisibility(View.VISIBLE);
            direction.setVisibility(View.VISIBLE);
            speed_01.setVisibility(View.VISIBLE);
            speed_02.setVisibility(View.VISIBLE);
            speed_03.setVisibility(View.VISIBLE);
        } else {
            gps_backgroup.setVisibility(View.GONE);
            direction.setVisibility(View.GONE);
            speed_01.setVisibility(View.GONE);
            speed_02.setVisibility(View.GONE);
            speed_03.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the six tuning labels and seek bars. Each seek bar's tag holds its item index as a
     * string, which is read back when the user lets go.
     */
    private void initIQ() {
        item0 = (TextView) findViewById(R.id.item_0);
        item1 = (TextView) findViewById(R.id.item_1);
        item2 = (TextView) findViewById(R.id.item_2);
        item3 = (TextView) findViewById(R.id.item_3);
        item4 = (TextView) findViewById(R.id.item_4);
        item5 = (TextView) findViewById(R.id.item_5);

        seekbar_item0 = (SeekBar) findViewById(R.id.id_iq_seekbar_item0);
        seekbar_item1 = (SeekBar) findViewById(R.id.id_iq_seekbar_item1);
        seekbar_item2 = (SeekBar) findViewById(R.id.id_iq_seekbar_item2);
        seekbar_item3 = (SeekBar) findViewById(R.id.id_iq_seekbar_item3);
        seekbar_item4 = (SeekBar) findViewById(R.id.id_iq_seekbar_item4);
        seekbar_item5 = (SeekBar) findViewById(R.id.id_iq_seekbar_item5);

        SeekBar.OnSeekBarChangeListener listenter = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The tag is parsed as an int, so each IQ seek bar needs a numeric string tag. The
                // release position is sent unchanged, without the +80 offset the brightness bar
                // uses.
                int index = Integer.valueOf((String) seekBar.getTag());
                CmdManager.getInstance().setIQ(index, seekBar.getProgress());
            }
        };
        seekbar_item0.setOnSeekBarChangeListener(listenter);
        seekbar_item1.setOnSeekBarChangeListener(listenter);
        seekbar_item2.setOnSeekBarChangeListener(listenter);
        seekbar_item3.setOnSeekBarChangeListener(listenter);
        seekbar_item4.setOnSeekBarChangeListener(listenter);
        seekbar_item5.setOnSeekBarChangeListener(listenter);
    }

    /**
     * Sets up an OpenGL ES 2.0 renderer. Its callbacks run on the GL thread and hand all drawing
     * to UvcCamera's native pipeline, which is initialised at 1280 by 720 and resized with the
     * surface.
     */
    private void showCameraMjpeg() {
        surfaceview.setEGLContextClientVersion(2);
        surfaceview.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                UvcCamera.getInstance().initGles(1280, 720);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                UvcCamera.getInstance().changeESLayout(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // drawESFrame returns 0 when a frame was drawn; only then does the screen count as
                // previewing and drop the no-signal background.
                if (UvcCamera.getInstance().drawESFrame() == 0) {
                    if (!isPreview) {
                        isPreview = true;
                    }
                    if (!onlyOnce) {
                        // 首帧出图后记录设备版本，取不到时再试一次
                        String deviceVersion = CmdManager.getInstance().getDeviceVersionAgain();
                        if (TextUtils.isEmpty(deviceVersion)) {
                            deviceVersion = CmdManager.getInstance().getDeviceVersionAgain();
                        }
                        // If both reads come back empty, the frame ends here and skips the
                        // no-signal update. The next drawn frame tries again because onlyOnce
                        // stays false.
                        if (TextUtils.isEmpty(deviceVersion)) {
                            Log.d("onDrawFrame", "deviceVersion == null");
                            return;
                        }
                        SharedPreferencesUtil.setLastDevVersion(getApplicationContext(), deviceVersion);
                        onlyOnce = true;
                    }
                    // Runs on the GL thread, so the background change is posted to mHandler rather
                    // than made here.
                    sendNoSignalMessage(false);
                }
            }
        });
        surfaceview.getHolder().addCallback(this);
        surfaceview.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // Frames render only when requested, and draw() supplies those requests.
        surfaceview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Removes any earlier pending reset before posting, so isReportData clears 300 ms after the
     * last call.
     */
    private void resetReportData() {
        mHandler.removeMessages(WHAT_RESET_REPORT_DATA);
        mHandler.sendEmptyMessageDelayed(WHAT_RESET_REPORT_DATA, 300);
    }

    /**
     * Binds every view field. resetRecordAnim needs mStateRecord, and the ADAS and edog helpers
     * need their own views, so those calls come last.
     */
    @Override
    protected void initView() {
        rootview = (RelativeLayout) findViewById(R.id.id_preview_main);
        surfaceview = (GLSurfaceView) findViewById(R.id.glsurfaceview);
        mMenuMainLayout = (LinearLayout) findViewById(R.id.id_menu_main_layout);
        mMiddleLayout = (LinearLayout) findViewById(R.id.id_middle_layout);
        mLyaoutArProgress = (LinearLayout) findViewById(R.id.ar_layout);
        mTvArProgress = (TextView) findViewById(R.id.tv_ar_download_progress);
        mLyaoutArProgress.setVisibility(View.GONE);
        resolution = (TextView) findViewById(R.id.id_1080p_icon);
        mMenuRightLayout = (LinearLayout) findViewById(R.id.id_menu_right_layout);
        mMenuLeftLayout = (LinearLayout) findViewById(R.id.id_menu_left_layout);
        mIvLockIcon = (ImageView) findViewById(R.id.id_iv_lock_icon);
        mIvMiddleBackPlay = (ImageView) findViewById(R.id.id_middle_backplay);
        mIvMiddleBrightnessControl = (ImageView) findViewById(R.id.id_middle_brightness_control);
        mIvMiddleArControl = (ImageView) findViewById(R.id.id_middle_ar_control);
        id_ly_middle_ar = (LinearLayout) findViewById(R.id.id_ly_middle_ar);
        mIvMiddleSet = (ImageView) findViewById(R.id.id_middle_set);
        mIvRecordIcon = (ImageView) findViewById(R.id.id_iv_record_icon);
        mIvVoiceIcon = (ImageView) findViewById(R.id.id_iv_voice_icon);
        mLayoutLock = (RelativeLayout) findViewById(R.id.id_menu_lock_layout);
        mLayoutMenu = (RelativeLayout) findViewById(R.id.id_menu_camera_select);
        mLayoutRecord = (RelativeLayout) findViewById(R.id.id_menu_record_layout);
        mLayoutSnap = (RelativeLayout) findViewById(R.id.id_menu_snap_layout);
        mLayoutBackPlay = (RelativeLayout) findViewById(R.id.id_menu_back_layout);
        mLayoutToggleCamera = (RelativeLayout) findViewById(R.id.id_menu_toggle_camera_layout);
        mLayoutToggleWindow = (RelativeLayout) findViewById(R.id.id_menu_toggle_popuwindow_layout);
        mLayoutPlayBack = (RelativeLayout) findViewById(R.id.id_menu_play_back_layout);
        mLayoutVoice = (RelativeLayout) findViewById(R.id.id_menu_voice_layout);
        mStateRecord = (ImageView) findViewById(R.id.id_record_icon);
        mToggleCamera = (ImageView) findViewById(R.id.id_iv_toggle_camera_icon);
        mToggleWindow = (ImageView) findViewById(R.id.id_iv_toggle_popuwindow_icon);
        mIvMiddleAdas = (ImageView) findViewById(R.id.id_middle_adas);
        mLayoutBrightness = (RelativeLayout) findViewById(R.id.id_rl_brightness_adjust);
        brightnessSeekBar = (SeekBar) findViewById(R.id.id_brightness_seek_bar);
        debugText = (TextView) findViewById(R.id.debugText);
        gps_backgroup = (LinearLayout)findViewById(R.id.gps_backgroup);
        direction = (ImageView)findViewById(R.id.iv_direction);
        speed_01 = (ImageView)findViewById(R.id.iv_speed_01);
        speed_02 = (ImageView)findViewById(R.id.iv_speed_02);
        speed_03 = (ImageView)findViewById(R.id.iv_speed_03);
        wifi_tips_layout = (RelativeLayout) findViewById(R.id.wifi_tips_layout);
        resetRecordAnim();
        initEdogView();
        initADAS();
    }

    /**
     * The record dot's background must be an AnimationDrawable or the cast fails. start restarts
     * its frame cycle, which resrefhStateView also does each time the dot reappears.
     */
    private void resetRecordAnim() {
        AnimationDrawable animationDrawable = (AnimationDrawable) mStateRecord.getBackground();
        animationDrawable.start();
    }

    @Override
    protected void initListener() {

        // A tap on the preview toggles the menus; the ADAS overlay triggers the same action on
        // touch-up.
        surfaceview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surfaceview_onClick();
            }
        });
        mLayoutLock.setOnClickListener(this);
        mLayoutMenu.setOnClickListener(this);
        mLayoutRecord.setOnClickListener(this);
        mLayoutSnap.setOnClickListener(this);
        mLayoutBackPlay.setOnClickListener(this);
        mLayoutToggleCamera.setOnClickListener(this);
        mLayoutToggleWindow.setOnClickListener(this);
        mIvMiddleBackPlay.setOnClickListener(this);
        mIvMiddleSet.setOnClickListener(this);
        mIvMiddleAdas.setOnClickListener(this);
        mIvMiddleBrightnessControl.setOnClickListener(this);
        mIvMiddleArControl.setOnClickListener(this);
        mLayoutPlayBack.setOnClickListener(this);
        mLayoutVoice.setOnClickListener(this);

        // Touching the brightness bar restarts its 10 s hide timer, and releasing it sends item 0
        // with 80 added. Example: progress 20 sends 100, and a stored value of 100 shows as
        // progress 20 in switchBrightness and showOrHideBrightnessAnimation.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                timerHideBrightness();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                CmdManager.getInstance().setIQ(0, seekBar.getProgress() + 80);
            }
        };
        brightnessSeekBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * Uses the main menu's visibility as the state for all three side menus: if it is visible they
     * are all hidden, otherwise they are shown and the 10 s auto-hide starts. The middle layout is
     * closed either way.
     */
    private void surfaceview_onClick() {
        boolean isShow = mMenuMainLayout.getVisibility() == View.VISIBLE;
        showOrHideMiddleMenuAnimation(!isShow);
        showOrHideRightMenuAnimation(!isShow);
        showOrHideLeftMenuAnimation(!isShow);
        showOrHideMiddleLayoutAnimation(false);
        if (!isShow) {
            timerHideControlView();
        }
    }

    /**
     * Shows or hides the brightness bar; only the show path arms its 10 s hide timer.
     */
    private void brightnessOnClick() {
        boolean isShow = mLayoutBrightness.getVisibility() == View.VISIBLE;
        showOrHideBrightnessAnimation(!isShow);//显示或隐藏亮度调节
        if (!isShow) {
            timerHideBrightness();
        }
    }

    /**
     * Decides how to open the navigation app named by its package. If it is absent, or its
     * versionCode is below the threshold, a download prompt is shown whose OK closes the menus and
     * calls presenter.startArUpgrade. On the first open a tips dialog is shown; otherwise the app
     * is launched directly.
     */
    private void ar() {
        HashMap<String, Object> appInfo = Utils.getAppInfo(this, "com.autonavi.amapauto");
        if (appInfo == null) {//没有安装高德导航app
            dialog.setContent(getString(R.string.ar_msg));
            dialog.showBtnOk();
            dialog.hideProgress();
            dialog.showBtnCancel();
            dialog.setBtnOkText(getString(R.string.click_download));
            dialog.setOnFloatWindonsClickLinteners(new DevUpgradeDialog.OnFloatWindonsClickLinteners() {
                @Override
                public void onOk(View v) {
                    showOrHideMiddleMenuAnimation(false);
                    showOrHideRightMenuAnimation(false);
                    showOrHideLeftMenuAnimation(false);
                    showOrHideMiddleLayoutAnimation(false);
                    presenter.startArUpgrade(getApplicationContext());
                }

                @Override
                public void onCancel(View v) {
                }
            });
            dialog.show();
        } else {//已安装高德app,比较版本号
            // The value is unboxed from the info map, so Utils.getAppInfo must store versionCode
            // as an Integer.
            int versionCode = (Integer) appInfo.get("versionCode");
            if (versionCode < 2005965) {
                dialog.setContent(getString(R.string.ar_version_too_low));
                dialog.showBtnOk();
                dialog.hideProgress();
                dialog.setBtnOkText(getString(R.string.click_download));
                dialog.showBtnCancel();
                dialog.setOnFloatWindonsClickLinteners(new DevUpgradeDialog.OnFloatWindonsClickLinteners() {
                    @Override
                    public void onOk(View v) {
                        showOrHideMiddleMenuAnimation(false);
                        showOrHideRightMenuAnimation(false);
                        showOrHideLeftMenuAnimation(false);
                        showOrHideMiddleLayoutAnimation(false);
                        presenter.startArUpgrade(getApplicationContext());
                    }

                    @Override
                    public void onCancel(View v) {

                    }
                });
                dialog.show();
            } else if (SharedPreferencesUtil.isFirstOpenAr(this)) {// 第一次进入ar时
                SharedPreferencesUtil.setFirstOpenAr(this, false);
                if (Build.BOARD.contains("Allwinner")) {
                    dialog.setContent(getString(R.string.first_open_ar_tips_allwinner));
                } else {
                    dialog.setContent(getString(R.string.first_open_ar_tips));
                }
                dialog.showBtnOk();
                dialog.hideProgress();
                dialog.setBtnOkText(getString(R.string.ok));
                dialog.hideBtnCancel();
                dialog.setOnFloatWindonsClickLinteners(new DevUpgradeDialog.OnFloatWindonsClickLinteners() {
                    @Override
                    public void onOk(View v) {
                        startActivity(getPackageManager().getLaunchIntentForPackage("com.autonavi.amapauto"));

                    }

                    @Override
                    public void onCancel(View v) {

                    }
                });
                dialog.show();
            } else {
                startActivity(getPackageManager().getLaunchIntentForPackage("com.autonavi.amapauto"));
            }
        }
    }

    /**
     * Removing before posting keeps at most one hide pending, so each call restarts the full 10 s.
     */
    private void timerHideControlView() {
        closeHideControlView();
        mHandler.sendEmptyMessageDelayed(WHAT_HIDE_CONTROL_VIEW, DELAY_HIDE_TIME);
    }

    private void closeHideControlView() {
        mHandler.removeMessages(WHAT_HIDE_CONTROL_VIEW);
    }

    private void timerHideBrightness() {
        closeHideBrightness();
        mHandler.sendEmptyMessageDelayed(WHAT_HIDE_BRIGHTNESS, DELAY_HIDE_TIME);
    }

    private void closeHideBrightness() {
        mHandler.removeMessages(WHAT_HIDE_BRIGHTNESS);
    }

    /**
     * The IMainView methods may be called from any thread, so the loading dialog work is moved
     * onto the UI thread with runOnUiThread.
     */
    @Override
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
            }
        });
    }

    @Override
    public void closeLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismisLoadingDialog();
            }
        });
    }

    @Override
    public void timerCloseLoading(final long time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeOutCloseLoadingDialog(time);
            }
        });
    }

    /**
     * Any thread can call this; the toast is shown from mHandler on the UI thread.
     */
    @Override
    public void showToast(String text) {
        Message msg = new Message();
        msg.obj = text;
        msg.what = WHAT_TOAST;
        mHandler.sendMessage(msg);
    }

    @Override
    public void resrefhView() {
        mHandler.sendEmptyMessage(WHAT_RESREFH_VIEW);
    }

    /**
     * A state of 0 means a USB path was inserted and is passed to the presenter; any other value
     * is treated as removal.
     */
    @Override
    public void usbStateChange(String path, int state) {
        if (state == 0) {
            presenter.insertUsb(path);
        } else {
            presenter.pullUsb();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Tracks whether the GL surface exists; surfaceDestroyed clears the flag and resets the
        // ADAS check label text.
        mIsBindSurface = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsBindSurface = false;
        mTvCheck.setText(getString(R.string.check));
    }

    @Override
    public void onClick(View view) {
        // Every click restarts the 10 s menu hide timer before it is dispatched.
        timerHideControlView();
        switch (view.getId()) {
            case R.id.id_menu_toggle_camera_layout://切换model
                toggleCamera();
                break;
            case R.id.id_menu_toggle_popuwindow_layout://切换悬浮窗
                showPopupWindow();
                break;
            case R.id.id_menu_back_layout:
                back();
                break;
            case R.id.id_menu_camera_select:
                com.telrilia.camera.util.LogUtils.writeInitLog("switchMore()");
                // The AR entry in the middle menu is shown only where Utils.isSupperGDAR allows
                // it, checked each time the menu opens.
                if (Utils.isSupperGDAR()) {
                    id_ly_middle_ar.setVisibility(View.VISIBLE);
                } else {
                    id_ly_middle_ar.setVisibility(View.GONE);
                }
                switchMore();
                break;
            case R.id.id_menu_record_layout:
                switchRecord();
                break;
            case R.id.id_menu_voice_layout:
                switchMute();
                break;
            case R.id.id_menu_snap_layout:
                // On this one model a MediaService is started before the snapshot is taken.
                if (Build.MODEL.equals("SP9832A")) {
                    playEmpty();
                }
                takePicture();
                break;
            case R.id.id_menu_play_back_layout:
                goPlayBackActivity();
                break;
            case R.id.id_menu_lock_layout:
                switchLock();
                break;
            case R.id.id_middle_set:
                goSetting();
                break;
            case R.id.id_middle_adas: //adas
                LogUtils.d("devtest", "adas click");
                // checkActiviteAdas returning true means activation is needed. Activation needs a
                // network connection and a bound service, and each missing piece ends in a dialog.
                if (checkActiviteAdas()) { //开始激活
                    Log.e("adas", "需要激活");
                    if (!CameraStateUtil.isNetworkAvalible(getApplicationContext())) {
                        Log.e("adas", "激活ADAS需要网络");
                        dialog.setContent(getString(R.string.adas_first_activate));
                        dialog.showBtnOk();
                        dialog.hideProgress();
                        dialog.setBtnOkText(getString(R.string.dialog_btn_ok));
                        dialog.show();
                        return;
                    }
                    // The result callback is registered with the service before the request, so
                    // its success or failure dialog can replace the progress dialog.
                    if (mAdasService != null) {//需要激活先弹框
                        mAdasService.setAdasKeyResult(adasKeyResult);
                        activiteAdas();
                    } else {
                        dialog.setContent(getString(R.string.server_is_not_start));
                        dialog.showBtnOk();
                        dialog.hideProgress();
                        dialog.setBtnOkText(getString(R.string.dialog_btn_ok));
                        dialog.show();
                    }
                } else { //设置是否显示adas算法
                    // Throttles reloads: a click is accepted only when more than 5000 ms have
                    // passed since adaStartime. Example: a click 2000 ms after a start shows (5000
                    // - 2000) / 1000 = 3 seconds to wait. Each refused click sets adaStartime to
                    // now, which restarts the wait.
                    if ((System.currentTimeMillis() - adaStartime) > 5000) {
                        adaStartime = 0;
                        loadAndShowAdas();
                    } else {
                        String format = String.format(getString(R.string.try_again_in_n_second), ((5 * 1000 - (System.currentTimeMillis() - adaStartime)) / 1000) + "");
                        ToastUtils.showLongToast(getApplicationContext(), format);
                        adaStartime = System.currentTimeMillis();
                    }
                }
                break;
            case R.id.id_middle_backplay:
                switchPreviewModel();
                break;
            case R.id.id_middle_brightness_control:
                brightnessOnClick();
                break;
            case R.id.id_middle_ar_control:
                ar();
                break;
            default:
                break;
        }
    }

    private void playEmpty() {
        startService(new Intent(getApplicationContext(), MediaService.class));
    }

    /**
     * Before API 23, or when the overlay permission is granted, this screen finishes and asks for
     * the floating window instead. Without the permission, a dialog is shown whose OK opens the
     * system overlay permission page for this package.
     */
    private void showPopupWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                if (mFloatWindowDialog == null) {
                    mFloatWindowDialog = new FloatWindowDialog(this);
                }
                mFloatWindowDialog.show();
                mFloatWindowDialog.setOnFloatWindonsClickLinteners(new FloatWindowDialog.OnFloatWindonsClickLinteners() {
                    @Override
                    public void onOk(View v) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }

                    @Override
                    public void onCancel(View v) {
                    }
                });
            } else {
                finish();
                sendFloatWindowBroadcast();
            }
        } else {
            finish();
            sendFloatWindowBroadcast();
        }
    }

    /**
     * Broadcasts a request to show a 320 by 240 floating window at the stored position. The stored
     * value has the form "x&y": "120&45" gives x 120 and y 45, and an empty value places the
     * window at 0,0.
     */
    private void sendFloatWindowBroadcast() {
        String floatPos = SharedPreferencesUtil.getFloatPos(getApplicationContext());
        int x = 0;
        int y = 0;
        if (!TextUtils.isEmpty(floatPos)) {
            x = Integer.parseInt(floatPos.split("&")[0]);
            y = Integer.parseInt(floatPos.split("&")[1]);
        }
        Intent intent = new Intent();
        intent.setAction("android.action.show.floatwindow.sm");
        intent.putExtra("float_window_width", 320);
        intent.putExtra("float_window_height", 240);
        intent.putExtra("float_window_x", x);
        intent.putExtra("float_window_y", y);
        sendBroadcast(intent);
    }

    /**
     * Returns true when ADAS still needs activation: the device UUID is null or empty, shorter
     * than 14 characters, or one of the two 16-character fill values; or the service or its
     * interface is missing; or getVerifyResult is 0 or less. Only a long enough UUID with a
     * positive verify result gives false. An empty UUID also toasts the command channel error.
     */
    private boolean checkActiviteAdas() {
        String adasUuid = CmdManager.getInstance().getUUIDCode();
        Log.e("adas", "uuidCode " + adasUuid);
        if (adasUuid == null || TextUtils.isEmpty(adasUuid)) {
            ToastUtils.showLongToast(this, "error:" + UvcCamera.getInstance().cmd_fd_error);
            return true;

        } else if (adasUuid.length() >= 14 && !adasUuid.equals("0000000000000000") && !adasUuid.equals("FFFFFFFFFFFFFFFF")) {
            if (mAdasService == null) {
                Log.e("adas", "mAdasService == null");
                return true;
            } else if (mAdasService.getAdasInterfaceImp() == null) {
                Log.e("adas", "mAdasService.getAdasInterfaceImp() == null");
                return true;
            } else {
                int verify = mAdasService.getAdasInterfaceImp().getVerifyResult();
                if (verify <= 0) {
                    Log.e("adas", "verify <= 0  verify = " + verify);
                    return true;
                } else {
                    return false;
                }
            }

        } else {
            Log.e("adas", "uuidCode < 14 或者是 0000000000000 fffffffffff");
            return true;
        }
    }

    /**
     * Set when the ForegroundService binding connects and cleared on disconnect; most paths that
     * use it test it for null first.
     */
    public ForegroundService mAdasService;
    /**
     * Receives the outcome of ADAS key activation from the service. Both paths show the shared
     * dialog on the UI thread, and success also unregisters this callback from the service.
     */
    private IResult adasKeyResult = new IResult() {
        @Override
        public void onSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdasService.setAdasKeyResult(null);
                    dialog.setContent(getString(R.string.adas_activate_success));
                    dialog.showBtnOk();
                    dialog.hideProgress();
                    dialog.setBtnOkText(getString(R.string.dialog_btn_ok));
                    dialog.show();
                }
            });
        }

        @Override
        public void onFail(int errorCode, final String error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.setContent(getString(R.string.adas_activate_fail) + " " + error);
                    dialog.showBtnOk();
                    dialog.hideProgress();
                    dialog.setBtnOkText(getString(R.string.dialog_btn_ok));
                    dialog.show();
                }
            });
        }
    };

    /**
     * Switches between preview models 1 and 2 through sendCmd without the card check: 1 becomes 2,
     * and any other model becomes 1. The loading dialog closes on the next camera state change or
     * after 1 s.
     */
    private void toggleCamera() {
        sendCmd(new Runnable() {
            @Override
            public void run() {
                int model = presenter.currentPreviewModel == 1 ? 2 : 1;
                CmdManager.getInstance().previewModelToggle(model);
            }
        }, null, false);

    }

    /**
     * Lets the presenter flip ADAS on the service, then updates the overlay views from the
     * presenter's new flag.
     */
    private void mainAdasToggle() {
        presenter.adasToggle(mAdasService);
        setAdasEnable(presenter.getIsOpenAads());
    }

    private boolean isShowClick;
    private boolean isSetCheck;
    private boolean mIsBindSurface;
    /**
     * True from an ADAS adjust request until the check or cancel button is pressed.
     */
    private boolean isAdasAdjusting = false;
    /**
     * Only the first connection stores the service and sets its draw listener; later binds from
     * onResume find mAdasService already set and change nothing. Disconnect clears the service's
     * bind flag and drops the reference.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (mAdasService == null) {
                mAdasService = ((ForegroundService.ForegroundBinder) service).getService();
                mAdasService.setIsBindService(true);
                mAdasService.setAdasEnable(presenter.getIsOpenAads());
                // Draw callbacks arrive off the UI thread, and nothing is drawn while the
                // presenter reports ADAS as off.
                mAdasService.setDrawInfoListener(new IAdasService.IDrawInfoListener() {
                    @Override
                    public void onDraw(final DrawInfo drawInfo) {
                        if (!presenter.getIsOpenAads()) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The service gives speed in m/s and it is shown in km/h: 10 m/s
                                // becomes 36 Km/h, and a negative value shows 0.
                                mTvSpeed.setText(drawInfo.getSpeed() < 0 ? "0 Km/h" : (int) (drawInfo.getSpeed() * 3.6) + " Km/h");
                                // While the overlay is in drawing mode the result is painted;
                                // during calibration (isDraw false) only the check line is drawn.
                                if (mSVDraw.isDraw()) {
                                    mSVDraw.processResult(drawInfo);
                                } else {
                                    mSVDraw.drawCheckLine();
                                }
                                // Results without a config stop after drawing, leaving the canvas
                                // visibility and the calibration hint as they were.
                                if (drawInfo.getConfig() == null) {
                                    return;
                                }
                                // ADAS 初始化完成后显示画布
                                if (mAdasService.getAdasInit()) {
                                    mSVDraw.setVisibility(View.VISIBLE);
                                }
                                // 标定可信时隐藏标定提示
                                if (drawInfo.getConfig().getIsCalibCredible() == 1) {
                                    // The hint changes only when the credibility flag changes;
                                    // showing it also requires the stored ADAS toggle to be on.
                                    if (mIsShowCalibrate) {
                                        mTvCalibrate.setVisibility(View.GONE);
                                        mTvSpeed.setVisibility(View.GONE);
                                        mIsShowCalibrate = !mIsShowCalibrate;
                                    }
                                } else {
                                    if (!mIsShowCalibrate && SharedPreferencesUtil.getAdasToggle(MainActivity.this)) {//开启ADAS后，才显示标定提示
                                        mTvCalibrate.setVisibility(View.VISIBLE);
                                        mTvSpeed.setVisibility(View.VISIBLE);
                                        mSVDraw.setVisibility(View.VISIBLE);
                                        mIsShowCalibrate = !mIsShowCalibrate;
                                    }
                                }
                            }
                        });
                    }
                });
                // Applies the presenter's ADAS flag to the overlay and hooks up the DVR connect
                // listener once the service is known.
                setAdasEnable(presenter.getIsOpenAads());
                mAdasService.setDVRConnectListener(mIDVRConnectListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mAdasService != null) {
                mAdasService.setIsBindService(false);
            }
            mAdasService = null;
        }
    };
    /**
     * When the DVR client connects, the ADAS flag is applied again; when it disconnects, the
     * overlay and calibration hint are hidden. Both updates run on the UI thread.
     */
    IAdasService.IDVRConnectListener mIDVRConnectListener = new IAdasService.IDVRConnectListener() {
        @Override
        public void onConnect() {
            Log.e("Adas", "DVRClient connect!");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAdasEnable(presenter.getIsOpenAads());
                }
            });
        }

        @Override
        public void onDisConnect() {
            Log.e("Adas", "DVRClient disconnect!");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSVDraw.setVisibility(View.GONE);
                    mTvCalibrate.setVisibility(View.GONE);
                    mIsShowCalibrate = false;
                }
            });
        }
    };

    /**
     * Turning ADAS off hides every ADAS view and forgets the hint state. Turning it on shows the
     * check button and, once device support has been queried, the drawing overlay; the hint and
     * speed label are left to the draw callback.
     */
    public void setAdasEnable(boolean isEnable) {
        if (!isEnable) {
            Log.e("setAdasEnable", isEnable + "");
            mSVDraw.setVisibility(View.GONE);
            mTvCalibrate.setVisibility(View.GONE);
            mTvCheck.setVisibility(View.GONE);
            mTvSpeed.setVisibility(View.GONE);
            mIsShowCalibrate = false;
        } else {
            if (isSupportAdasForDev != -1) {
                mSVDraw.setVisibility(View.VISIBLE);
            }
            mTvCheck.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the IQ panel, closing the middle menus when it opens, and in either case loads the
     * six seek bars from the current state.
     */
    private void switchIQ() {
        LinearLayout iq = (LinearLayout) findViewById(R.id.id_iq_layout);
        if (iq.getVisibility() == View.VISIBLE) {
            iq.setVisibility(View.GONE);
        } else {
            iq.setVisibility(View.VISIBLE);
            showOrHideMiddleLayoutAnimation(false);
            showOrHideMiddleMenuAnimation(false);
        }

        CameraStateBean state = CmdManager.getInstance().getCurrentState();
        if (state != null) {
            seekbar_item0.setProgress(state.getIqItem(0));
            seekbar_item1.setProgress(state.getIqItem(1));
            seekbar_item2.setProgress(state.getIqItem(2));
            seekbar_item3.setProgress(state.getIqItem(3));
            seekbar_item4.setProgress(state.getIqItem(4));
            seekbar_item5.setProgress(state.getIqItem(5));
        }
    }

    /**
     * Toggles the brightness panel and sets its bar to item 0 minus 80 from the current state.
     */
    private void switchBrightness() {
        if (mLayoutBrightness.getVisibility() == View.VISIBLE) {
            mLayoutBrightness.setVisibility(View.GONE);
        } else {
            mLayoutBrightness.setVisibility(View.VISIBLE);
            showOrHideMiddleLayoutAnimation(false);
            showOrHideMiddleMenuAnimation(false);
        }

        CameraStateBean state = CmdManager.getInstance().getCurrentState();
        if (state != null) {
            brightnessSeekBar.setProgress(state.getIqItem(0) - 80);
        }
    }

    /**
     * Back closes the middle layout first. Otherwise the screen finishes, the edog service stops
     * unless background play is enabled, and the ADAS service's bind flag follows the background
     * ADAS preference.
     */
    private void back() {
        if (mMiddleLayout.getVisibility() == View.VISIBLE) {
            showOrHideMiddleLayoutAnimation(false);
        } else {
            finish();
            Log.e("back", "back: " + !SharedPreferencesUtil.getEdogBackPlay(this));
            if (!SharedPreferencesUtil.getEdogBackPlay(this)) { //未勾选电子狗后台播放时
                App.getInstance().stopTuzhiService();
            }
            if (SharedPreferencesUtil.getAdasBackPlay(this)) {
                if (mAdasService != null) {
                    mAdasService.setIsBindService(true);
                }
            } else {
                if (mAdasService != null) {
                    mAdasService.setIsBindService(false);
                }
            }
        }
    }

    /**
     * When the middle layout is about to close, the 10 s hide timer restarts; when it is about to
     * open, the timer is cancelled so the menus stay up while it is in use.
     */
    private void switchMore() {
        boolean isVisible = mMiddleLayout.getVisibility() == View.VISIBLE;
        if (isVisible) {
            timerHideControlView();
        } else {
            closeHideControlView();
        }
        showOrHideMiddleLayoutAnimation(!isVisible);
    }

    /**
     * Sends one camera command on a new thread. With checkStorage set and no card inserted, only a
     * toast is shown. Otherwise a loading dialog appears with a 1 s timeout, and a one-shot state
     * listener closes it and shows text, if not null, on the first state change.
     */
    private void sendCmd(final Runnable cmd, final String text, final boolean checkStorage) {
        CameraStateBean cameraState = CmdManager.getInstance().getCurrentState();
        // Expects CmdManager to hold a current state before any command is sent.
        if (!cameraState.isCam_sd_state() && checkStorage) {
            ToastUtils.showLongToast(MainActivity.this, R.string.please_insert_tf_card);
            return;
        }
        showLoadingDialog();
        timeOutCloseLoadingDialog(1000);
        CameraStateIml.getInstance().setOnCameraStateOnlyOnceListner(new ICameraStateChange() {
            @Override
            public void stateChange() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismisLoadingDialog();
                        if (text != null) {
                            ToastUtils.showToast(getApplicationContext(), text);
                        }
                    }
                });
            }
        });
        // started once the listener is set, so the state change it makes is not missed
        new Thread(cmd).start();
    }

    /**
     * Keeps the preview visible and moves it off preview model 0: when the state reports 0,
     * switchPreviewModel requests model 1. Runs on every state refresh and every resume.
     */
    private void changePreview() {
        surfaceview.setVisibility(View.VISIBLE);

        if (presenter.currentPreviewModel == 0) {
            switchPreviewModel();
        }

    }

    /**
     * Reopening this screen asks the floating window to hide, the reverse of
     * sendFloatWindowBroadcast.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.d("onNewIntent close service");
        sendBroadcast(new Intent("android.action.hide.floatwindow.sm"));
    }

    /**
     * Settings are refused while the device reports the Wi-Fi playback state.
     */
    public void goSetting() {
        if (wifiState == Cmd_Const.WIFI_STATE_PLAY_BACK) {
            return;
        }
        presenter.goActivitySetting();
    }

    /**
     * Forces a 1280 by 720 video size on the two named models; other models keep mCameraPreview's
     * own size.
     */
    private void adaptResolution() {
        LogUtils.d("机型:" + android.os.Build.MODEL);
        if (Build.MODEL.equals("Qualcomm snapdragon")) {
            mCameraPreview.setVideoSize(1280, 720);
        } else if (Build.MODEL.equals("ch007_gh_yd")) {
            mCameraPreview.setVideoSize(1280, 720);
        }
    }

    /**
     * Loads item 0 minus 80 into the bar before showing or hiding it, so a reopened bar shows the
     * device's value rather than the last drag.
     */
    private void showOrHideBrightnessAnimation(boolean show) {
        CameraStateBean state = CmdManager.getInstance().getCurrentState();
        if (state != null) {
            brightnessSeekBar.setProgress(state.getIqItem(0) - 80);
        }
        if (show) {
            mLayoutBrightness.startAnimation(getAnimation());
            mLayoutBrightness.setVisibility(View.VISIBLE);
        } else {
            mLayoutBrightness.setVisibility(View.GONE);
        }
    }

    /**
     * The show helpers fade in over 200 ms through getAnimation; hiding is immediate.
     */
    private void showOrHideMiddleMenuAnimation(boolean show) {
        if (show) {
            mMenuMainLayout.startAnimation(getAnimation());
            mMenuMainLayout.setVisibility(View.VISIBLE);
        } else {
            mMenuMainLayout.setVisibility(View.GONE);
        }
    }

    private void showOrHideMiddleLayoutAnimation(boolean show) {
        if (show) {
            mMiddleLayout.startAnimation(getAnimation());
            mMiddleLayout.setVisibility(View.VISIBLE);
        } else {
            mMiddleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The right menu appears only for two-camera devices. Under USB protocol 200 the device is
     * asked again on each call; otherwise the cached isDoubleCamera is used, and it stays -1 until
     * resrefhStateView fills it.
     */
    private void showOrHideRightMenuAnimation(boolean show) {
        if (UvcCamera.getInstance().getUsbProtocol() == 200) {
            isDoubleCamera = CmdManager.getInstance().isDoubleCamera() ? 1 : 0;
        }
        if (isDoubleCamera != 1) {
            return;
        }
        if (show) {
            mMenuRightLayout.startAnimation(getAnimation());
            mMenuRightLayout.setVisibility(View.VISIBLE);
        } else {
            mMenuRightLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The left menu shows only when the floating window feature is configured and show is
     * requested; every other call hides it.
     */
    private void showOrHideLeftMenuAnimation(boolean show) {
        if (Config.isShowFloatWindow() && show) {
            Log.e("左边layout", "showOrHideLeftMenuAnimation");
            mMenuLeftLayout.setVisibility(View.VISIBLE);
            mMenuLeftLayout.startAnimation(getAnimation());
        } else {
            mMenuLeftLayout.setVisibility(View.GONE);
        }
    }

    private AnimationSet getAnimation() {
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(200);
        set.addAnimation(anim);
        return set;
    }

    /**
     * Redraws all status icons from CmdManager's current state, and stops early when the screen is
     * finishing or the state has no frame. Vendor, camera count and ADAS support are asked once
     * and cached, the preview model is saved, and the ADAS views follow the stored toggle.
     */
    private void resrefhStateView() {
        if (isFinishing()) {
            return;
        }
        CameraStateBean state = CmdManager.getInstance().getCurrentState();
        if (state.getStateFrame() == null) {
            return;
        }

        // In Utils.venDor, -1 and -2 both mean the vendor is not known yet, so the device is asked
        // again.
        if (Utils.venDor == -1 || Utils.venDor == -2) {
            Utils.venDor = CmdManager.getInstance().getVendor();
            com.telrilia.camera.util.LogUtils.writeInitLog("venDor = " + Utils.venDor);
        }

        if (isDoubleCamera == -1) {
            isDoubleCamera = CmdManager.getInstance().isDoubleCamera() ? 1 : 0;
        }

        if (isSupportAdasForDev == -1) {
            isSupportAdasForDev = CmdManager.getInstance().isSupportKaiYiAdas() ? 1 : 0;
            // The overlay becomes visible on this first query whatever the answer is.
            mSVDraw.setVisibility(View.VISIBLE);
        }

        // On Wi-Fi capable devices the resolution badge is replaced by a hotspot icon; while the
        // device is in Wi-Fi playback, commands are disabled and the tips layout is shown.
        if (CmdManager.getInstance().isSupperWifi()) {
            resolution.setVisibility(View.GONE);
            wifiState = state.getWifiState();
            findViewById(R.id.id_wifi_hotspot_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.id_wifi_hotspot_icon).setBackgroundResource(wifiState == Cmd_Const.WIFI_STATE_OFF ? R.mipmap.wifi_hotspot_off : R.mipmap.wifi_hotspot_on);
            CmdManager.getInstance().setEnableCmd(wifiState != Cmd_Const.WIFI_STATE_PLAY_BACK);
            wifi_tips_layout.setVisibility(wifiState == Cmd_Const.WIFI_STATE_PLAY_BACK ? View.VISIBLE : View.GONE);
        }

        // The device's preview model becomes the presenter's and is saved under "preview_model"
        // before changePreview may request a different one.
        presenter.currentPreviewModel = state.getPreviewModel();
        SharedPreferencesUtil.saveData(this, "preview_model", presenter.currentPreviewModel);
        changePreview();

        mToggleCamera.setBackgroundResource(presenter.currentPreviewModel == 2 ? R.mipmap.toggle_camera_after : R.mipmap.toggle_camera_front);
        ((TextView) findViewById(R.id.id_tv_toggle_camera)).setText(presenter.currentPreviewModel == 2 ? R.string.toggle_camera_after : R.string.toggle_camera_front);

        findViewById(R.id.id_iv_tf_card).setBackgroundResource(state.isCam_sd_state() ? R.mipmap.synmoon_icon_tf_card_green : R.mipmap.synmoon_icon_tf_card_off);

        // The record animation restarts only when the dot changes from hidden to shown, so a
        // running animation is not reset on each refresh.
        int visibility = state.isCam_rec_state() ? View.VISIBLE : View.GONE;
        if (mStateRecord.getVisibility() != visibility) {
            if (visibility == View.VISIBLE) {
                resetRecordAnim();
            }
            mStateRecord.setVisibility(visibility);
        }
        findViewById(R.id.id_audio_icon).setBackgroundResource(state.isCam_mute_state()
                ? R.mipmap.synmoon_camera_mic_label_green : R.mipmap.synmoon_camera_close_mic_label_green);
        mIvVoiceIcon.setBackgroundResource(state.isCam_mute_state() ? R.mipmap.synmoon_menu_voice_on : R.mipmap.synmoon_menu_voice);

        findViewById(R.id.id_lock_icon).setVisibility(state.isCam_lock_state() ? View.VISIBLE : View.GONE);
        mIvLockIcon.setBackgroundResource(state.isCam_lock_state() ? R.mipmap.synmoon_menu_lock_off : R.mipmap.synmoon_menu_lock);

        mIvRecordIcon.setBackgroundResource(state.isCam_rec_state() ? R.mipmap.synmoon_menu_record_on : R.mipmap.synmoon_menu_record);
        resrefhIQ(state);

        if (App.isShowDebugText) {
            rewrefhDebugText(state);
        }
        Log.e("setAdasFrame", "resrefhStateView******************: ");
        if (mAdasService != null) {
            mAdasService.setAdasFrame();
        }
        // The ADAS views follow the saved toggle on every refresh, overriding whatever the draw
        // callback set.
        setAdasEnable(SharedPreferencesUtil.getAdasToggle(this));
    }

    private TextView debugText = null;

    private void rewrefhDebugText(CameraStateBean state) {
        debugText.setText(state.getDebugText());
    }

    /**
     * The labels are bound in initIQ; the null check covers refreshes that come before that.
     */
    private void resrefhIQ(CameraStateBean state) {
        if (item0 == null) {
            return;
        }
        item0.setText("item0 " + state.getIqItem(0));
        item1.setText("item1 " + state.getIqItem(1));
        item2.setText("item2 " + state.getIqItem(2));
        item3.setText("item3 " + state.getIqItem(3));
        item4.setText("item4 " + state.getIqItem(4));
        item5.setText("item5 " + state.getIqItem(5));
    }

    /**
     * A resource id of 0 removes the background so the GL frames show through.
     */
    private void showNoSignal(boolean isShow) {
        surfaceview.setBackgroundResource(isShow ? R.mipmap.synmoon_camera_bg : 0);
    }

    @Override
    public void onDeviceAttached(UsbDevice device) {
    }

    /**
     * Mirrors the receiver's detach handling: no-signal background, then a state refresh, on the UI
     * thread (the driver tells from its own thread).
     */
    @Override
    public void onDeviceDetached(UsbDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendNoSignalMessage(true);
                showNoSignal(true);
                resrefhStateView();
            }
        });
    }


    /**
     * Switches between preview model 0 and model 1 on a worker thread: 0 becomes 1, and anything
     * else becomes 0.
     */
    private void switchPreviewModel() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int model = presenter.currentPreviewModel == 0 ? 1 : 0;
                CmdManager.getInstance().previewModelToggle(model);
            }
        }).start();

    }

    /**
     * Callable from any thread; the boolean travels in msg.obj to the WHAT_UPDATE_NO_SIGNAL case.
     */
    private void sendNoSignalMessage(boolean show) {
        Message msg = new Message();
        msg.what = WHAT_UPDATE_NO_SIGNAL;
        msg.obj = show;
        mHandler.sendMessage(msg);
    }

    /**
     * Mute, record and lock all go through sendCmd with the card check, so each is refused without
     * an SD card.
     */
    private void switchMute() {
        sendCmd(new Runnable() {
            @Override
            public void run() {
                CmdManager.getInstance().recSoundToggle();
            }
        }, null, true);

    }

    private void switchRecord() {
        sendCmd(new Runnable() {
            @Override
            public void run() {
                CmdManager.getInstance().recToggle();
            }
        }, null, true);

    }

    private void switchLock() {
        sendCmd(new Runnable() {
            @Override
            public void run() {
                CmdManager.getInstance().lockToggle();
            }
        }, null, true);
    }

    /**
     * Takes a device-side snapshot. Without a card it is refused; otherwise loading is shown with
     * a 1 s timeout, the shutter voice plays, snapShot runs on a worker thread, and the result is
     * reported through showToast, which posts to the UI thread.
     */
    private void takePicture() {
        CameraStateBean state = CmdManager.getInstance().getCurrentState();
        if (!state.isCam_sd_state()) {
            ToastUtils.showLongToast(this, R.string.please_insert_tf_card);
            return;
        }

        showLoadingDialog();
        timeOutCloseLoadingDialog(1000);
        presenter.playVoice();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sucess = CmdManager.getInstance().snapShot();
                dismisLoadingDialog();
                if (sucess) {
                    showToast(getString(R.string.capture_success));
                } else {
                    showFailResult();
                }
            }
        }).start();
    }

    /**
     * Adds a reason to the failure text: no device inserted, or the command channel error when the
     * channel is not open. When both checks pass, no toast is shown.
     */
    private void showFailResult() {
        String failed = getString(R.string.capture_failed);
        StringBuffer buffer = new StringBuffer();
        buffer.append(failed + ",");
        if (!UvcCamera.getInstance().isInsertDevice()) {
            showToast(buffer.append(getResources().getString(R.string.no_dvr_activation)).toString());
        } else if (!UvcCamera.getInstance().isOpenCmd()) {
            showToast(buffer.append(UvcCamera.getInstance().cmd_fd_error).toString());
        }
    }

    /**
     * Saves a JPEG of the GL frame through UvcCamera under Const.JPG_PATH. The name follows
     * yyyy-MM-dd-kk-mm-ss-SSS plus .jpg, where kk is the hour from 1 to 24 and SSS the
     * milliseconds. A failure also asks for the photo permission again.
     */
    private void takePicture_screenshot() {
        CameraStateBean state = CmdManager.getInstance().getCurrentState();
        if (!state.isCam_sd_state()) {
            ToastUtils.showToast(this, R.string.please_insert_tf_card);
            return;
        }

        showLoadingDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss-SSS");
                String imageFilename = format.format(new Date()) + ".jpg";
                String path = Const.JPG_PATH + imageFilename;
                final boolean sucess = UvcCamera.getInstance().takeSnapshot(path);
                presenter.playVoice();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sucess) {
                            ToastUtils.showLongToast(getApplicationContext(), R.string.capture_success);
                        } else {
                            showFailResult();
                            presenter.checkPermission(REQUEST_CODE_PHOTO);
                        }
                        dismisLoadingDialog();
                    }
                });
            }
        }).start();
    }

    /**
     * Only the first grant result is checked. REQUEST_CODE creates the directories and starts the
     * camera, REQUEST_CODE_INSERT_USB only starts it, and other codes just show the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showToast(this, getString(R.string.request_granted) + " " + requestCode);
            switch (requestCode) {
                case REQUEST_CODE:
                    App.createDir();
                    presenter.startCamera(null);
                    break;
                case REQUEST_CODE_INSERT_USB:
                    presenter.startCamera(null);
                    break;
                default:
                    break;
            }
        } else {
            ToastUtils.showToast(this, getString(R.string.request_rejected));
        }
    }

    /**
     * On Wi-Fi devices in any Wi-Fi state above 0, the tips dialog is closed and nothing else
     * happens. Otherwise the init retry stops, loading shows for up to 2 s, and the device is
     * asked to enter playback; on success the main-loop flag is cleared and the playback screen
     * matching small-video support opens.
     */
    private void goPlayBackActivity() {
        Log.e("goPlayBackActivity", CmdManager.getInstance().getCurrentState().isCam_mode_state() + "");
        if (CmdManager.getInstance().isSupperWifi() && wifiState > 0) {
            presenter.closeWifiTipsDialog(this);
            return;
        }
        mHandler.removeMessages(WHAT_INIT_CMD);
        showLoadingDialog();
        timeOutCloseLoadingDialog(2000);
        CmdManager.getInstance().goPlayBackModel(new IProgressBack() {
            @Override
            public void onSuccess(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismisLoadingDialog();
                        UvcCamera.getInstance().setMainRuning(false);
                        Intent intent = CmdManager.getInstance().isSupperSmallVideo() ? new Intent(MainActivity.this, PlaybackActivityNew.class) : new Intent(MainActivity.this, PlaybackActivity.class);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onFail(int errorCode, final String errorText) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismisLoadingDialog();
                    }
                });
                // showToast posts to mHandler, so it can be called here on the callback's thread.
                showToast(" error:" + errorText);
            }

            @Override
            public void onProgress(float progress) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            // handled here: back() closes the menu first, so the key must not also finish the screen
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On each resume: binds the ADAS service, arms the 1100 ms init retry, places the ADAS overlay
     * above the GL surface with a transparent holder, and refreshes all state. It also attaches a
     * new AR download listener, which onDestroy removes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d("mainactivity onResume()" + SharedPreferencesUtil.getAdasBackPlay(this));
        bindAdasService();
        if (mAdasService != null) {
            mAdasService.setAdasFrame();
            if (SharedPreferencesUtil.getAdasBackPlay(this)) {
                mAdasService.setIsBindService(true);
            }
        }
        mHandler.sendEmptyMessageDelayed(WHAT_INIT_CMD, 1100);
        mSVDraw.setZOrderOnTop(true);//设置画布 在SurfaceView的顶端
        mSVDraw.setZOrderMediaOverlay(true);
        mSVDraw.getHolder().setFormat(PixelFormat.TRANSPARENT);
        changePreview();
        resrefhStateView();
        showDevUpgrade();

        showOrHideMiddleLayoutAnimation(false);
        showCameraH264();
        showEdogDraw();
        showEdogIcon();
        Log.e("msg", "mainActivity onResume()" + (mAdasService == null));
        // A download already running from an earlier visit shows its progress bar again.
        if (UpgradeManager.currentApkInfo.getState() == DownloadApkBean.DOWNLOADING) {
            mLyaoutArProgress.setVisibility(View.VISIBLE);
        }
        UpgradeManager.getInstance().setOnArProgressChangeListener(new FileDownloadInterface() {
            @Override
            public void progress(final float progress, long speed, long size) {
                LogUtils.d("gdarguide", "下载进度 upgradeProgress" + (int) progress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTvArProgress.setText(UpgradeManager.getInstance().toStateString(getApplicationContext()));
                        // The download counts as finished only when progress equals exactly 100.
                        if (progress == 100) {
                            mLyaoutArProgress.setVisibility(View.GONE);
                            dismisLoadingDialog();
                        }
                    }
                });
            }

            @Override
            public void complete(String path) {
                LogUtils.d("gdarguide", "下载完成");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLyaoutArProgress.setVisibility(View.GONE);
                    }
                });
                showToast(getString(R.string.download_completed));
            }

            @Override
            public void fail(int errorCode, final String errorText) {
                LogUtils.d("gdarguide", "下载失败" + errorText);
                dismisLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLyaoutArProgress.setVisibility(View.GONE);
                    }
                });
                showToast(errorText);
            }

            // An available update starts downloading from url on the UI thread and shows the
            // progress bar.
            @Override
            public void update(final int versionCode, final String url, final String desc, final String versionName, final int fileSize) {
                dismisLoadingDialog();
                showToast(getString(R.string.back_downloading));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLyaoutArProgress.setVisibility(View.VISIBLE);
                        UpgradeManager.getInstance().downFile(url, fileSize);
                    }
                });
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Sends the camera id broadcast each time the screen leaves the foreground, and hides the
        // AR progress bar, which onResume restores if the download is still running.
        GaoDeBroastCast.sendCameraId2Gd(this);
        LogUtils.d("mainactivity onPause()");
        mLyaoutArProgress.setVisibility(View.GONE);
    }


    /**
     * UvcCamera calls this when its init finishes, whatever the outcome; any pending retry is
     * replaced with an immediate one.
     */
    @Override
    public void onInit(boolean sucess, int errorCode, String msg) {
        mHandler.removeMessages(WHAT_INIT_CMD);
        mHandler.sendEmptyMessage(WHAT_INIT_CMD);
    }

    /**
     * After a successful preview start, recording starts at once if the device is not already
     * recording; this runs on the caller's thread. Then, if a device upgrade was pending, its flag
     * is cleared and a success dialog is shown on the UI thread.
     */
    @Override
    public void OnInitPreview(boolean sucess, int errorCode, String msg) {
        LogUtils.d(" main " + sucess + " errorCode " + errorCode + " msg" + msg);
        if (!sucess) {
            return;
        }
        CameraStateBean state = CmdManager.getInstance().getCurrentState();
        if (!state.isCam_rec_state()) { // 不在录像时主动启动录像
            CmdManager.getInstance().recToggle(Cmd_Const.START_RECORD);
        }
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!SharedPreferencesUtil.isDevUpgrade(getApplicationContext())) {
                        LogUtils.d("不在升级，退出");
                        return;
                    }
                    SharedPreferencesUtil.setDevUpgrade(getApplicationContext(), false);
                    dialog.setContent(getString(R.string.dev_upgrade_success));
                    dialog.showBtnOk();
                    dialog.hideProgress();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Receives the GPS fixes requested in location(). Speed arrives in m/s and is stored in km/h,
     * so 12.5 m/s becomes 45. The views update only when speed display is configured.
     */
    public class GpsLocationListener implements LocationListener{
        @Override
        public void onLocationChanged(Location location) {
            currentSpeed = location.getSpeed() * 3.6f;
            bearing = location.getBearing();
            if (Config.isShowSpeed()) {
                showDirection(bearing);
                showSpeed(currentSpeed);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    public float currentSpeed = 0;
    public float bearing = 0;
    /**
     * Picks one of eight compass images in 45-degree steps using (int)(dir / 45). Example: 100
     * degrees gives 2, east; 50 gives 1, north-east; 360 gives 8, which shows north like 0. Values
     * outside 0 to 360 leave the image unchanged.
     */
    private void showDirection(float dir){
        if(dir >= 0 && dir <= 360){
            int sector = (int)(dir/45f);
            if(sector == 0 || sector ==8){
                direction.setBackgroundDrawable(getResources().getDrawable(R.mipmap.n));
            }else if(sector>0 && sector<2){
                direction.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ne));
            }else if(sector ==2){
                direction.setBackgroundDrawable(getResources().getDrawable(R.mipmap.e));
            }else if(sector>2 && sector<4){
                direction.setBackgroundDrawable(getResources().getDrawable(R.mipmap.se));
            }else if(sector ==4){
                direction.setBackgroundDrawable(getResources().getDrawable(R.mipmap.s));
            }else if(sector>4 && sector<6){
                direction.setBackgroundDrawable(getResources().getDrawable(R.mipmap.sw));
            }else if(sector ==6){
                direction.setBackgroundDrawable(getResources().getDrawable(R.mipmap.w));
            }else if(sector>6 && sector<8){
                direction.setBackgroundDrawable(getResources().getDrawable(R.mipmap.nw));
            }
        }
    }

    private LocationManager mLoctionManager;
    private GpsLocationListener mLocationListener;
    /**
     * GPS updates are requested at least 1000 ms and 2 m apart.
     */
    private final long minTime = 1000;
    private final float minDistance = 2.0f;

    /**
     * Splits km/h into digit images. Example: 123.4 gives hundreds 1, tens 2 and units 3, and all
     * three are shown; 45.6 gives tens 4 and units 5 with the hundreds image hidden; 0 shows 00.
     */
    private void showSpeed(float speed){
        int units = (int) (speed % 100) % 10;
        int tens = (int) (speed % 100) / 10;
        int hundreds = (int) speed / 100;
        if(speed>100){
            speed_01.setVisibility(View.VISIBLE);
            speed_01.setBackgroundDrawable(getSpeedNum(hundreds));
            speed_02.setBackgroundDrawable(getSpeedNum(tens));
            speed_03.setBackgroundDrawable(getSpeedNum(units));
        }else if(speed == 0){
            speed_01.setVisibility(View.GONE);
            speed_02.setBackgroundDrawable(getSpeedNum(0));
            speed_03.setBackgroundDrawable(getSpeedNum(0));
        }else{
            speed_01.setVisibility(View.GONE);
            speed_02.setBackgroundDrawable(getSpeedNum(tens));
            speed_03.setBackgroundDrawable(getSpeedNum(units));
        }
    }
    /**
     * Maps a digit from 0 to 9 to its image; any other value returns null, which clears the
     * background.
     */
    private Drawable getSpeedNum(int num){
        if(num == 0){
            return getResources().getDrawable(R.mipmap.d0);
        }else if(num == 1){
            return getResources().getDrawable(R.mipmap.d1);
        }else if(num == 2){
            return getResources().getDrawable(R.mipmap.d2);
        }else if(num == 3){
            return getResources().getDrawable(R.mipmap.d3);
        }else if(num == 4){
            return getResources().getDrawable(R.mipmap.d4);
        }else if(num == 5){
            return getResources().getDrawable(R.mipmap.d5);
        }else if(num == 6){
            return getResources().getDrawable(R.mipmap.d6);
        }else if(num == 7){
            return getResources().getDrawable(R.mipmap.d7);
        }else if(num == 8){
            return getResources().getDrawable(R.mipmap.d8);
        }else if(num == 9){
            return getResources().getDrawable(R.mipmap.d9);
        }else{
            return null;
        }
    }

    /**
     * Returns without requesting updates unless fine or coarse location permission is granted. GPS
     * updates then go to mLocationListener, which is kept so onDestroy can remove it.
     */
    private void location(LocationManager lm){
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                &&(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return ;
        }
        if(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null){
            lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        mLocationListener = new GpsLocationListener();
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,minTime,minDistance,mLocationListener);
    }

    /**
     * Binds the ADAS views; the top calibration bar starts hidden and barDisplay toggles it.
     */
    private void initADAS() {
        mSVDraw = (SVDrawRectangle) findViewById(R.id.svdraw);
        mTvSpeed = (TextView) findViewById(R.id.tv_main_speed);
        mTvCalibrate = (TextView) findViewById(R.id.tv_main_calibrate);
        mTvCheck = (TextView) findViewById(R.id.tv_adas_check);
        mTvCancel = (TextView) findViewById(R.id.tv_adas_setting);
        mTopLayout = (RelativeLayout) findViewById(R.id.top_layout);
        mTopLayout.setVisibility(View.GONE);
        initADASListener();
    }


    /**
     * BIND_AUTO_CREATE creates the service if needed, and the result decides whether onDestroy
     * unbinds.
     */
    private void bindAdasService() {
        isServiceConnection = bindService(new Intent(getApplicationContext(), ForegroundService.class), mConnection, BIND_AUTO_CREATE);
        LogUtils.d("devtest", "mainactivity 绑定服务 isServiceConnection " + isServiceConnection);
    }

    private void initADASListener() {
        // Vanishing-point positions picked on the overlay are passed to the ADAS interface while
        // the service is bound.
        mSVDraw.setListener(new SVDrawRectangle.IAdasConfigListener() {
            @Override
            public void setAdasConfigXY(float x, float y) {
                if (mAdasService != null) {
                    mAdasService.getAdasInterfaceImp().setVpoint(x, y);
                }
            }
        });
        mSVDraw.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    surfaceview_onClick();
                }
                // Returning false leaves the event to the overlay's own handling, so a touch-up
                // both opens the menus and still reaches the view.
                return false;
            }
        });
        mTvCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resumes drawing and toggles the top bar back; the check button also sends
                // MSG_CHECK to the overlay's own handler.
                mSVDraw.setIsDraw(true);
                barDisplay();
                isAdasAdjusting = false;

                Handler handler = mSVDraw.getHandler();
                if (handler != null) {
                    handler.sendEmptyMessage(SVDrawRectangle.MSG_CHECK);
                }
            }
        });
        // Cancel leaves calibration the same way as check, but without sending MSG_CHECK.
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSVDraw.setIsDraw(true);
                barDisplay();
                isAdasAdjusting = false;
            }
        });
    }

    /**
     * Toggles the top bar with isShowClick as its state: showing fades in over 200 ms, while
     * hiding starts a 200 ms fade-out and sets GONE at once. Adjust, check and cancel each flip
     * it, so those calls must stay paired.
     */
    private void barDisplay() {
        isShowClick = !isShowClick;
        if (isShowClick) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTopLayout.setVisibility(View.VISIBLE);
                }
            });
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(200);
            mTopLayout.startAnimation(animation);
        } else {
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(200);
            mTopLayout.startAnimation(animation);
            mTopLayout.setVisibility(View.GONE);
        }
    }

    private DialogAdasSetting adasDialog;

    /**
     * adas算法
     */
    public void loadAndShowAdas() {
        // Opens ADAS setup when the service reports ADAS as ready. If the interface is missing or
        // unverified, ADAS is started with the device UUID, adaStartime is set so the button waits
        // 5 s, and a toast says why; a verified service without a config only toasts. mAdasService
        // must already be bound, since it is used at once.
        String adasUuid = CmdManager.getInstance().getUUIDCode();
        Log.e("loadAndShowAdas", "adasUuid " + adasUuid + (mAdasService == null));
        if (!mAdasService.getAdasState()) {// ADAS 未就绪
            StringBuffer stringBuffer = new StringBuffer();
            Log.e("loadAndShowAdas", "mAdasService.getAdasState()" + mAdasService.getAdasState());
            if (mAdasService.getAdasInterfaceImp() == null) {
                stringBuffer.append("error code:" + 105);
                mAdasService.startADAS(adasUuid);
                adaStartime = System.currentTimeMillis();
                ToastUtils.showLongToast(getApplicationContext(), getString(R.string.adas_starting));
                return;
            }
            int verify = mAdasService.getAdasInterfaceImp().getVerifyResult();
            if (verify <= 0) {
                stringBuffer.append("没有激活,verify = " + verify);
                mAdasService.startADAS(adasUuid);
                adaStartime = System.currentTimeMillis();
                ToastUtils.showLongToast(getApplicationContext(), getString(R.string.activating_please_wait));
                return;
            } else {
                Log.e("loadAndShowAdas", "verify" + verify);
            }

            if (mAdasService.getAdasInterfaceImp().getAdasConfig() == null) {
                adaStartime = System.currentTimeMillis();
                showToast(getString(R.string.adas_error_config_is_null));
            }
        } else {
            // Adjusting turns off overlay drawing and shows the top bar until check or cancel is
            // pressed; the toggle goes through mainAdasToggle.
            adasDialog = new DialogAdasSetting(mAdasService);//打开adas设置
            adasDialog.show(getFragmentManager(), "adasDialog");
            adasDialog.setOnAdasSetListener(new DialogAdasSetting.OnAdasSetListener() {
                @Override
                public void adasAdjust(boolean isAdjust) {

                    if (!mAdasService.getAdasState()) {
                        Toast.makeText(MainActivity.this, getString(R.string.recorder_not_ready), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    mSVDraw.setIsDraw(false);
                    barDisplay();
                    isAdasAdjusting = true;
                }

                @Override
                public void adasToggle(boolean isOpen) {
                    mainAdasToggle();
                }
            });
        }
    }

    /**
     * 激活adas
     */
    private void activiteAdas() {
        // Shows a progress dialog, then asks the presenter for an activation code, and a 30 s
        // timeout turns the dialog into a time-out message. On success the code is saved as the
        // device UUID and passed to the service, whose result arrives at adasKeyResult. A failure
        // with code 15 is shown as no network.
        dialog.setContent(getString(R.string.adas_activate_ing));
        dialog.hideBtnOk();
        dialog.showProgress();
        dialog.setBtnOkText(getString(R.string.dialog_btn_ok));
        dialog.show();
        dialog.timeOutHide(30 * 1000, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setContent(getString(R.string.time_out));
                dialog.showBtnOk();
                dialog.hideProgress();
                dialog.setBtnOkText(getString(R.string.dialog_btn_ok));
                dialog.show();
            }
        });
        Log.e("adas", "开始激活");
        presenter.getAdasCode(new HttpRequest.RequestIFace() {
            @Override
            public void onSuccess(int code, String msg, String info1, String info2, int result) {
                Log.e("adas", "获取激活码成功 " + msg);
                CmdManager.getInstance().setUUIDCode(msg);
                mAdasService.activiteAdas(msg);
            }

            @Override
            public void onFail(final int errorCode, final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String textErr = "";
                        if (errorCode == 15) {
                            textErr = getString(R.string.no_network);
                        } else
                            textErr = error;
                        dialog.setContent(getString(R.string.adas_activate_fail) + "," + textErr);
                        dialog.showBtnOk();
                        dialog.hideProgress();
                        dialog.setBtnOkText(getString(R.string.dialog_btn_ok));
                        dialog.show();
                    }
                });
            }
        });
    }

    /**
     * Unbinds only if bindService succeeded, then detaches the listeners and receiver, stops
     * location updates and removes the AR listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d("mainactivity onDestroy()");
        if (isServiceConnection) {
            unbindService(mConnection);
            isServiceConnection = false;
        }
        surfaceview.getHolder().removeCallback(this);
        stopService(new Intent(this, MediaService.class));
        UvcCamera.getInstance().removeListener(this);
        unregisterReceiver(usbReceiver);
        // the draw loop, the camera restart poll and the init retries repost themselves
        mHandler.removeCallbacksAndMessages(null);
        if (mLocationListener != null) {
            mLoctionManager.removeUpdates(mLocationListener);
        }
        UpgradeManager.getInstance().setOnArProgressChangeListener(null);
    }


    ///////////////////////////////////////////////////////////////////EDOG
    LinearLayout id_ly_middle_edog;
    private LinearLayout edog_layout;

    TextView edog_text;
    /**
     * Static edog view references, assigned from this screen's layout in initEdogView.
     */
    public static ImageView wtImg;
    public static ImageView wsImg;
    public static TextView tvDis;
    public static ImageView ivGps;
    public static TextView car_speed;
    public static TextView dataVersionTv;
    public static TextView directionTv;
    public static ImageView directionIv;
    public static TextView muteTv;
    public static TextView speed1;
    public static TextView speed2;
    public static TextView speed3;

    public static TextView blockSpeedTv;
    public static TextView blockSpeedLbTv;
    public static TextView blockSpaceTv;
    public static TextView blockSpaceLbTv;
    public static ImageView blockLimitSpeedIv;
    public static ProgressBar pbG;
    public static ProgressBar pbR;
    public static RingView ringView;


    TextView item0, item1, item2, item3, item4, item5;

    SeekBar seekbar_item0, seekbar_item1, seekbar_item2, seekbar_item3, seekbar_item4, seekbar_item5;
    public static int width;
    public static int height;
    public static float xdpi, ydpi;


    /**
     * The middle edog button is hidden first, then shown only when Config does not hide edog and
     * the stored setting switch is on.
     */
    private void showEdogIcon() {
        id_ly_middle_edog.setVisibility(View.GONE);
        if (Config.isHideEdog()) {
            return;
        }

        if (SharedPreferencesUtil.getEdogSettingBtnToggle(mContext)) {
            id_ly_middle_edog.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The edog panel shows only when both the main switch and the setting switch are on; the label
     * follows the main switch alone.
     */
    private void showEdogDraw() {
        if (Config.isHideEdog()) {
            id_ly_middle_edog.setVisibility(View.GONE);
            edog_layout.setVisibility(View.GONE);
            return;
        }
        boolean edogMainBtnToggle = SharedPreferencesUtil.getEdogMainBtnToggle(this);
        boolean edogSettingBtnToggle = SharedPreferencesUtil.getEdogSettingBtnToggle(this);
        edog_layout.setVisibility(edogMainBtnToggle && edogSettingBtnToggle ? View.VISIBLE : View.GONE);
        edog_text.setText(edogMainBtnToggle ? R.string.edog_on : R.string.edog_off);
    }

    /**
     * Binds the edog views and clears the block display; the middle button flips the edog switch
     * through the presenter and then redraws the panel.
     */
    private void initEdogView() {
        edog_layout = (LinearLayout) findViewById(R.id.edog_layout);

        id_ly_middle_edog = (LinearLayout) findViewById(R.id.id_ly_middle_edog);
        id_ly_middle_edog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.edogSwitchClick();    // 菜单：电子狗开关
                showEdogDraw();
            }
        });
        edog_text = (TextView) findViewById(R.id.id_tv_middle_edog);

        wtImg = (ImageView) findViewById(R.id.main_iv_warntype);
        wsImg = (ImageView) findViewById(R.id.main_iv_warnspeed);
        tvDis = (TextView) findViewById(R.id.main_tv_distance);
        ivGps = (ImageView) findViewById(R.id.iv_gps_bg);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lps.setMargins(0, (int) RingView.dip2px(this, 100), 0, 0);
        car_speed = (TextView) findViewById(R.id.car_speed);
        dataVersionTv = (TextView) findViewById(R.id.data_version);
        directionTv = (TextView) findViewById(R.id.main_tv_direction);
        directionIv = (ImageView) findViewById(R.id.main_iv_direction);
        blockSpeedTv = (TextView) findViewById(R.id.block_tv_speed);
        blockSpeedLbTv = (TextView) findViewById(R.id.block_tv_speed_lb);// label
        blockSpaceTv = (TextView) findViewById(R.id.block_tv_space);
        blockSpaceLbTv = (TextView) findViewById(R.id.block_tv_space_lb);// label
        blockLimitSpeedIv = (ImageView) findViewById(R.id.block_iv_limitspeed);

        if (blockSpeedLbTv != null) {
            blockSpeedLbTv.setVisibility(View.INVISIBLE);
        }
        if (blockSpaceLbTv != null) {
            blockSpaceLbTv.setVisibility(View.INVISIBLE);
        }
        if (pbG != null) {
            pbG.setVisibility(View.INVISIBLE);
        }
        if (pbR != null) {
            pbR.setVisibility(View.INVISIBLE);
        }
        if (blockLimitSpeedIv != null) {
            blockLimitSpeedIv.setImageResource(0);
        }
        if (blockSpeedTv != null) {
            blockSpeedTv.setText("");
        }
        if (blockSpaceTv != null) {
            blockSpaceTv.setText("");
        }
    }

    private void showCameraH264() {
    }
}
