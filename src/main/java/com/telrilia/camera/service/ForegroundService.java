package com.telrilia.camera.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.autonavi.amapauto.GaoDeBroastCast;
import com.autonavi.amapauto.gdarcameraservicedemo.DeviceConnectManager;
import com.autonavi.amapauto.gdarcameraservicedemo.GDArCameraService;
import com.fenrino.adas.ADASCallback;
import com.fenrino.adas.ADASLane;
import com.lorvivan.cameramjpeg.UvcCamera;
import com.serenegiant.usb.IFrameCallback;
import com.telrilia.camera.R;
import com.telrilia.camera.adas.AdasInterfaceImp;
import com.telrilia.camera.adas.IAdasService;
import com.telrilia.camera.adas.bean.DrawInfo;
import com.telrilia.camera.aidlprotocol.service.AshService;
import com.telrilia.camera.iface.FloatWindowIface;
import com.telrilia.camera.iface.FroegroundIface;
import com.telrilia.camera.iface.ICameraStateChange;
import com.telrilia.camera.iface.ICoreClientCallback;
import com.telrilia.camera.iface.IDecodeCallBack;
import com.telrilia.camera.manager.CameraStateIml;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.DecodeManager;
import com.telrilia.camera.manager.FloatWindow;
import com.telrilia.camera.manager.SoundManager;
import com.telrilia.camera.presenter.ServicePresenter;
import com.telrilia.camera.receiver.FroegroundReceiver;
import com.telrilia.camera.thirdparty.CmdProcess;
import com.telrilia.camera.thirdparty.CmdProcessIface;
import com.telrilia.camera.thirdparty.dofun.DofunBroadcast;
import com.telrilia.camera.thirdparty.ruijie.RuiJieCmdProcessImp;
import com.telrilia.camera.thirdparty.ruijie.RuiJieReceiver;
import com.telrilia.camera.util.YuvUtils;
import com.telrilia.camera.utils.LogUtils;
import com.telrilia.camera.utils.SharedPreferencesUtil;
import com.telrilia.camera.view.iface.IResult;

/**
 * The app's hub while it runs: started by the launcher and the main screen, kept in the foreground.
 * It starts the camera (ServicePresenter), takes the broadcasts (FroegroundReceiver), owns the float
 * window, feeds GPS speed to the camera and runs ADAS on the camera's frames for the main screen and
 * the float window. It takes the RuiJie commands (RuiJieReceiver, CmdProcess) and hands the camera's
 * frames to other apps (AshService, GDArCameraService). The main screen binds it (ForegroundBinder).
 */
public class ForegroundService extends Service implements FroegroundIface, FloatWindowIface {

    private static final String TAG = "ForegroundService";
    private static final String CHANNEL_ID = "foreground_service";
    private static final int NOTIFICATION_ID = 1;

    /** The camera is connected (its command channel open); the last byte of the state sent to other apps. */
    public static boolean connectState = false;
    /** The last ADAS warning, the byte before it: 0 none, else DofunBroadcast's code + 1. */
    public static int adasState = 0;

    public ServicePresenter presenter;
    public CmdProcessIface processIface;
    private FroegroundReceiver mReceiver;
    private RuiJieReceiver mRuiJieReceiver;
    private FloatWindow floatWindow;
    private Handler mHandler;
    private final ForegroundBinder mBinder = new ForegroundBinder();

    private AdasInterfaceImp adasInterfaceImp;
    private volatile boolean isBindService;
    private volatile boolean adasEnable;
    private volatile IAdasService.IDrawInfoListener drawInfoListener;
    private volatile IAdasService.IDVRConnectListener dvrConnectListener;
    private volatile IResult adasKeyResult;
    private boolean decodeStarted;
    private boolean framesTaken;
    private byte[] gdFrame;
    private float gpsSpeed = -1;
    private long gpsSpeedTime;
    private volatile boolean laneWarning;

    public class ForegroundBinder extends Binder {
        public ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d(TAG, "onCreate");
        mHandler = new Handler(Looper.getMainLooper());
        startForeground(NOTIFICATION_ID, buildNotification());
        presenter = new ServicePresenter(this);
        mReceiver = new FroegroundReceiver(this, this);
        mReceiver.registerReceiver();
        processIface = new RuiJieCmdProcessImp();
        mRuiJieReceiver = new RuiJieReceiver(this, new RuiJieReceiver.RuiJIeReceiverIface() {
            @Override
            public void remoteCmd(Intent intent) {
                CmdProcess.getInstance(ForegroundService.this).add(processIface.toRequestBean(intent));
            }
        });
        mRuiJieReceiver.registerReceiver();
        CameraStateIml.getInstance().addListener(mStateChange);
        mStateChange.stateChange();
        floatWindow = new FloatWindow(this);
        floatWindow.setOnListener(this);
        presenter.initLocation();
    }

    /**
     * Every start (the launcher, the main screen, a granted permission, AMap) starts the camera unless it runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        presenter.startCamera(mCameraCallback);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "onDestroy");
        mReceiver.unregisterReceiver();
        mRuiJieReceiver.unregisterReceiver();
        CameraStateIml.getInstance().delListener(mStateChange);
        floatWindow.hideFloatWindow();
        UvcCamera.getInstance().removeListener(mCameraCallback);
        stopForeground(true);
        super.onDestroy();
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.foreground_service_running))
                .build();
    }

    /**
     * The camera's connection, told to the ADAS listener and to other apps through connectState.
     */
    private final ICoreClientCallback mCameraCallback = new ICoreClientCallback() {
        @Override
        public void onInit(boolean success, int errorCode, String msg) {
            connectState = success;
            IAdasService.IDVRConnectListener listener = dvrConnectListener;
            if (success && listener != null) {
                listener.onConnect();
            }
        }

        @Override
        public void OnInitPreview(boolean success, int errorCode, String msg) {
        }

        @Override
        public void onDeviceAttached(UsbDevice device) {
        }

        @Override
        public void onDeviceDetached(UsbDevice device) {
            connectState = false;
            IAdasService.IDVRConnectListener listener = dvrConnectListener;
            if (listener != null) {
                listener.onDisConnect();
            }
        }
    };

    // FroegroundIface: the broadcasts FroegroundReceiver takes

    @Override
    public void showPopuWindow(int width, int height, int x, int y) {
        floatWindow.createFloatView(width, height, x, y);
    }

    @Override
    public void hidePopuWindow() {
        floatWindow.hideFloatWindow();
    }

    @Override
    public void syncTime() {
        presenter.serviceSyncTime();
    }

    @Override
    public void pullUsb() {
        presenter.pull_usb();
    }

    @Override
    public void pushUsb() {
        presenter.startCamera(mCameraCallback);
    }

    @Override
    public void playEdogSound(int rawId) {
        SoundManager.getInstance().edogPlay(rawId);
    }

    @Override
    public void playAdasSound(int rawId) {
        SoundManager.getInstance().adasPlay(rawId);
    }

    @Override
    public void sendGdBroadcast() {
        GaoDeBroastCast.sendCameraId2Gd(this);
    }

    @Override
    public void killProcess() {
        presenter.pull_usb();
    }

    // FloatWindowIface

    @Override
    public void takePicture() {
        presenter.takePicture();
    }

    // ADAS

    /** Whether a screen shows ADAS (the main screen, or ADAS playing on in the background). */
    public void setIsBindService(boolean isBind) {
        LogUtils.d(TAG, "setIsBindService " + isBind);
        isBindService = isBind;
    }

    public void setAdasEnable(boolean enable) {
        adasEnable = enable;
    }

    /** Told each processed frame's result, on the decoder's thread. */
    public void setDrawInfoListener(IAdasService.IDrawInfoListener listener) {
        drawInfoListener = listener;
    }

    public void setDVRConnectListener(IAdasService.IDVRConnectListener listener) {
        dvrConnectListener = listener;
    }

    /** The engine took the camera's code (its licence verified). */
    public boolean getAdasInit() {
        AdasInterfaceImp engine = adasInterfaceImp;
        return engine != null && engine.getVerifyResult() > 0;
    }

    /** Ready: licensed, with its configuration. */
    public boolean getAdasState() {
        AdasInterfaceImp engine = adasInterfaceImp;
        return engine != null && engine.getVerifyResult() > 0 && engine.getAdasConfig() != null;
    }

    /** The engine, null until startADAS or activiteAdas made it. */
    public AdasInterfaceImp getAdasInterfaceImp() {
        return adasInterfaceImp;
    }

    /**
     * Hands the camera's code to the engine (made on first use), which verifies it against its licence.
     */
    public synchronized void startADAS(String uuid) {
        if (adasInterfaceImp == null) {
            adasInterfaceImp = new AdasInterfaceImp(this);
            adasInterfaceImp.setCallback(mAdasCallback);
        }
        boolean verified = adasInterfaceImp.init(uuid) > 0;
        LogUtils.d(TAG, "startADAS verify " + adasInterfaceImp.getVerifyResult());
        if (verified) {
            // "didi" is the beeps, "en" the voice (WarningCommon's position 0)
            adasInterfaceImp.setSoundType("didi".equals(SharedPreferencesUtil.getAdasDefaultSound(this)) ? 1 : 0);
        }
    }

    /**
     * Applies the activation code from the maker's server and tells the result set by setAdasKeyResult.
     */
    public void activiteAdas(String code) {
        startADAS(code);
        IResult result = adasKeyResult;
        if (result == null) {
            return;
        }
        if (getAdasInit()) {
            result.onSuccess();
        } else {
            int verify = adasInterfaceImp.getVerifyResult();
            result.onFail(verify, "verify = " + verify);
        }
    }

    public void setAdasKeyResult(IResult result) {
        adasKeyResult = result;
    }

    /**
     * (Re)takes the camera's ADAS frames while ADAS can run (a playback screen takes them for its own
     * preview; the main screen asks again on each refresh, also while a playback screen is over it).
     */
    public void setAdasFrame() {
        if (isAdasRunning()) {
            UvcCamera.getInstance().setAdasFrameCallback(mAdasFrameCallback);
        }
    }

    private boolean isAdasRunning() {
        return adasEnable && isBindService && getAdasState();
    }

    /**
     * The camera's frames come here while it previews (a playback screen takes them in playback mode,
     * and they come back with the preview).
     */
    private final ICameraStateChange mStateChange = new ICameraStateChange() {
        @Override
        public void stateChange() {
            if (CmdManager.getInstance().getCurrentState().isCam_mode_state()) {
                framesTaken = false;
            } else if (!framesTaken) {
                framesTaken = true;
                UvcCamera.getInstance().setAdasFrameCallback(mAdasFrameCallback);
            }
        }
    };

    /** An app takes the camera's frames: AshService's client (its callback set) or AMap with its camera open. */
    private boolean hasFrameClient() {
        GDArCameraService ar = GDArCameraService.getInstance();
        return AshService.getInstance().hasClient() || (ar != null && ar.isRegisterCamera());
    }

    /** A decoded frame (I420) to AshService's client as it is, and to AMap at its recommended size. */
    private void giveFrame(byte[] yuv, int width, int height) {
        AshService.getInstance().inputYuvData(yuv, width, height, AshService.YUV_TYPE.I420);
        GDArCameraService ar = GDArCameraService.getInstance();
        if (ar != null && ar.isRegisterCamera()) {
            if (gdFrame == null) {
                gdFrame = new byte[GDArCameraService.GDWidth * GDArCameraService.GDHeight * 3 / 2];
            }
            YuvUtils.YV12Resize(yuv, new Point(width, height), gdFrame,
                    new Point(GDArCameraService.GDWidth, GDArCameraService.GDHeight));
            presenter.transmitYUVData(gdFrame, GDArCameraService.GDWidth, GDArCameraService.GDHeight,
                    GDArCameraService.YUV_TYPE.I420);
        }
    }

    /**
     * The camera's frames: each tells that the camera is there (DeviceConnectManager); H.264 ones are
     * decoded to YUV while ADAS runs or an app takes them.
     */
    private final IFrameCallback mAdasFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(byte[] frame) {
            DeviceConnectManager.getInstance().setConnect(true);
            if (!isAdasRunning() && !hasFrameClient()) {
                return;
            }
            DecodeManager decoder = DecodeManager.getInstance();
            if (!decodeStarted) {
                decodeStarted = true;
                decoder.setOnDecodeCallBack(mDecodeCallBack);
                decoder.initDecode();
            }
            decoder.decord_h264ToYuv(frame);
        }
    };

    private final IDecodeCallBack mDecodeCallBack = new IDecodeCallBack() {
        @Override
        public void onFrame(byte[] yuv, int position) {
            if (position != -1) {
                return;
            }
            int width = yuv.length >= 1920 * 1080 * 3 / 2 ? 1920 : 1280;
            giveFrame(yuv, width, width * 9 / 16);
            if (!isAdasRunning()) {
                return;
            }
            final DrawInfo info = adasInterfaceImp.process(yuv, width, width * 9 / 16, gpsSpeed());
            if (info == null) {
                return;
            }
            if (laneWarning) {
                laneWarning = false;
                for (ADASLane lane : info.getLanes()) {
                    if (lane.warning) {
                        warn(lane.side == 0 ? 0 : 1);
                        break;
                    }
                }
            }
            IAdasService.IDrawInfoListener listener = drawInfoListener;
            if (listener != null) {
                listener.onDraw(info);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    floatWindow.drawAdas(info);
                }
            });
        }
    };

    /** The last GPS fix's speed in m/s, -1 when unknown; looked up at most once a second (fixes come slower). */
    private float gpsSpeed() {
        long now = SystemClock.uptimeMillis();
        if (gpsSpeedTime != 0 && now - gpsSpeedTime < 1000) {
            return gpsSpeed;
        }
        gpsSpeedTime = now;
        gpsSpeed = -1;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null && location.hasSpeed()) {
                gpsSpeed = location.getSpeed();
            }
        }
        return gpsSpeed;
    }

    /** Warnings to other apps: 0 left lane, 1 right lane, 2 collision, 3 the car ahead moved off. */
    private void warn(int code) {
        adasState = code + 1;
        DofunBroadcast.sendAdasState(this, code);
    }

    private final ADASCallback mAdasCallback = new ADASCallback() {
        @Override
        public void onCalibStart() {
        }

        @Override
        public void onCalibSuccess() {
        }

        @Override
        public void onLDW() {
            // the side is in the frame's result
            laneWarning = true;
        }

        @Override
        public void onFCW() {
            warn(2);
        }

        @Override
        public void onFVD() {
            warn(3);
        }
    };
}
