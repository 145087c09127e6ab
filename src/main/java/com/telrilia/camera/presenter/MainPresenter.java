/*
 * Drives the main camera screen: inserting USB starts the foreground camera service, and pulling
 * it kills the whole process. It also handles runtime permissions, recording start-up, TF card
 * formatting, ADAS code requests, the edog service toggle and upgrade installs. onCreate relaxes
 * the thread policy, sets up the upgrade manager and shutter sound, resumes preview if the camera
 * is initialised and copies map data. onResume reloads the preview setting, registers the camera
 * state listener and starts the edog service when allowed. Slow work runs on new plain threads
 * that call back into the view.
 */
package com.telrilia.camera.presenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.telrilia.camera.App;
import com.telrilia.camera.Config;
import com.telrilia.camera.MainActivity;
import com.telrilia.camera.R;
import com.telrilia.camera.appupgrade.DownloadApkBean;
import com.telrilia.camera.appupgrade.UpgradeManager;
import com.telrilia.camera.base.BasePresenter;
import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.http.HttpRequest;
import com.telrilia.camera.iface.ICameraStateChange;
import com.telrilia.camera.loactionguide.GuideLoaction;
import com.telrilia.camera.manager.CameraStateIml;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.SoundManager;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.util.FileUtils;
import com.telrilia.camera.util.LogUtils;
import com.telrilia.camera.utils.SharedPreferencesUtil;
import com.telrilia.camera.view.activity.ActivitySettings;
import com.telrilia.camera.view.customview.DialogHintTheme;
import com.telrilia.camera.view.customview.InstallPackagesPermissionDialog;
import com.telrilia.camera.view.iface.IMainView;
import com.lorvivan.cameramjpeg.UvcCamera;

import java.io.File;
import java.util.HashMap;

import pub.devrel.easypermissions.EasyPermissions;

public class MainPresenter extends BasePresenter<IMainView, MainActivity> {

    /**
     * All five are checked together: checkPermission requests the whole set, and startEdog needs
     * every one of them granted.
     */
    public static final String[] PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Same view that is passed to the base class, kept here so the camera state listener in
     * onResume can refresh it.
     */
    private IMainView iView = null;
    /**
     * Created in onCreate through initVoice and released in onDestroy, so it is null before
     * onCreate runs.
     */
    private SoundPool mSoundPool;
    /**
     * Maps a local key to a SoundPool load id; initVoice stores the camera click sound under key
     * 10.
     */
    private HashMap<Integer, Integer> mSoundMap = new HashMap<>();
    private int camara_sound_id = -1;
    private long lastSyncTime = 0;
    /**
     * Makes showFormatSdDialog show its prompt at most once for each presenter instance.
     */
    private boolean onlyOnce = false;
    /**
     * Reloaded in every onResume from the "preview_model" preference, which defaults to 1.
     */
    public int currentPreviewModel = 1;

    /**
     * Created on first need in checkPermissionAndInstall and reused after that.
     */
    private InstallPackagesPermissionDialog mInstallPackagesPermissionDialog;
    MainActivity mActivity;

    public MainPresenter(IMainView mainView, MainActivity activity) {
        super(mainView, activity);
        LogUtils.d("MainPersenter 构造");
        this.mActivity = activity;
        this.iView = mainView;
    }

    public void insertUsb(String from) {
        startCamera(from);
    }

    /**
     * Logs the removal, then ends the whole app process instead of only this screen, so no state
     * survives a USB pull.
     */
    public void pullUsb() {
        LogUtils.writeInitLog(" U盘被拔出");
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void goActivitySetting() {
        Intent intent = new Intent(mActivity, ActivitySettings.class);
        mActivity.startActivity(intent);
    }

    public boolean checkPermission(int requestCode) {
        // Below API 23, permissions are granted at install time, so nothing needs to be requested.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        boolean hasPermissions = EasyPermissions.hasPermissions(mActivity, PERMISSIONS);
        if (!hasPermissions) {
            // Returns false while the request is pending; the outcome arrives later through the
            // activity's permission callback with this requestCode.
            EasyPermissions.requestPermissions(mActivity, mActivity.getString(R.string.app_upgrade_prompt), requestCode, PERMISSIONS);
        }
        return hasPermissions;
    }

    private void initHttp() {
        // Allowing everything on the calling thread lets upgrade and network code run on the main
        // thread without StrictMode throwing.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        UpgradeManager.init(mActivity, "DriverRecord.apk");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("MainPersenter onCreate");
        // Runs first so the upgrade manager and thread policy are ready before anything else in
        // the presenter uses them.
        initHttp();
        initVoice();
        SoundManager.getInstance().setSoundModel(SharedPreferencesUtil.getSoundModel(mActivity));
        // Preview is started here only when the UVC camera was already initialised; otherwise
        // startCamera brings it up through the service.
        if (UvcCamera.getInstance().isInit()) {
            com.telrilia.camera.utils.LogUtils.write("开始预览1");
            UvcCamera.getInstance().startPreview();
        }
        //拷贝电子狗数据
        copyEdogData();
    }

    public void startEdog() {
        boolean isEdogOn = SharedPreferencesUtil.getEdogMainBtnToggle(mActivity);
        // Starts the edog service only when every permission is granted, the main toggle is on and
        // Config does not hide the feature.
        if (EasyPermissions.hasPermissions(mActivity, PERMISSIONS) && isEdogOn && !Config.isHideEdog()) {
            App.getInstance().startTuzhiService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSoundPool != null) {
            mSoundPool.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting to -1 marks recording set-up as not yet done for this resume; only a
        // successful initModel sets it back to 1.
        initmodelCount = -1;
        currentPreviewModel = (int) SharedPreferencesUtil.getData(getActivity(), "preview_model", 1);
        LogUtils.d("MainPersenter onResume");
        // The listener is registered on every resume, so each camera state change refreshes the
        // view.
        CameraStateIml.getInstance().setOnCameraStateListner(new ICameraStateChange() {
            @Override
            public void stateChange() {
                iView.resrefhView();
            }
        });
        startEdog();
    }

    public void softError(Context context) {
        new DialogHintTheme(context).builder()
                .setTitle(mActivity.getString(R.string.dialog_format_title_prompt))
                .setMsg(mActivity.getString(R.string.soft_error_pint))
                .setNegativeButton(mActivity.getString(R.string.ok), null)
                .show();
    }

    private int initmodelCount = -1;

    /**
     * Returns false while the camera is not initialised. Otherwise it leaves camera mode if active
     * and starts recording if not already recording. It returns true when recording was
     * already on, and sets initmodelCount to 1 only on success.
     */
    public boolean initModel() {
        if (!UvcCamera.getInstance().isInit()) {
            return false;
        }
        com.telrilia.camera.utils.LogUtils.d("USBUtil", "initModel " + initmodelCount);
        // Leaves camera (photo) mode with modelToggle(0) before recording is checked and started.
        if (CmdManager.getInstance().getCurrentState().isCam_mode_state()) {
            CmdManager.getInstance().modelToggle(0);
        }
        // Starts as true so that a camera that is already recording counts as a success without
        // sending a new command.
        boolean isRecSucceess = true;
        if (!CmdManager.getInstance().getCurrentState().isCam_rec_state()) {
            isRecSucceess = CmdManager.getInstance().recToggle(Cmd_Const.START_RECORD);
        }
        if (isRecSucceess) {
            initmodelCount = 1;
        }
        return isRecSucceess;
    }

    public void closeWifiTipsDialog(Context context) {
        new DialogHintTheme(context).builder()
                .setTitle(ridToString(R.string.dialog_format_title_prompt))
                .setMsg(ridToString(R.string.close_wifi_tips))
                .setNegativeButton(ridToString(R.string.dialog_btn_ok), new View.OnClickListener() {
                    // The button labelled OK sits in the negative slot and turns the Wi-Fi hotspot
                    // off; the cancel label in the positive slot only closes the dialog.
                    @Override
                    public void onClick(View v) {
                        CmdManager.getInstance().wifiHotSpotSwitch(false);
                    }
                })
                .setPositiveButton(ridToString(R.string.dialog_btn_cancel), null)
                .show();
    }

    private String ridToString(int id) {
        return getActivity().getString(id);
    }

    private void initVoice() {
        // At most 10 streams at once, played on the alarm stream.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_ALARM, 5);
        mSoundMap.put(10, mSoundPool.load(mActivity, R.raw.camera_click, 1));
    }

    /**
     * Starts ForegroundService, which does the camera start-up work; a service that is already
     * running is not started a second time.
     */
    public void startCamera(String from) {
        Intent in = new Intent(mActivity, ForegroundService.class);
        mActivity.startService(in);
    }

    /**
     * Copies the map data on a background thread. It copies only when the target file is missing,
     * and then stores whether the copy worked as the edog settings toggle.
     */
    private void copyEdogData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File pathMap = new File(App.EDOG_PATH + "map03apk.bin");
                if (!pathMap.exists()) {
                    boolean isSuccess = FileUtils.Assets2Sd(mActivity, "map03apk.bin", App.EDOG_PATH + "map03apk.bin");
                    // When the file already exists this line is not reached, so an earlier value
                    // of the toggle is kept.
                    SharedPreferencesUtil.setEdogSettingBtnToggle(mActivity, isSuccess);
                }
            }
        }).start();
    }

    public boolean isSupportADASorEdog() {
        // Because getVersionCode returns 0 when the package is not found, the answer is then
        // false.
        return getVersionCode() > 9;
    }

    private int getVersionCode() {
        int version = 0;
        try {
            version = getActivity()
                    .getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public void showFormatSdDialog() {
        CameraStateBean mCameraStateBean = CmdManager.getInstance().getCurrentState();
        // Both the card-present and the tf_cu state must be true; onlyOnce is set before the
        // dialog opens, so cancelling it does not bring it back.
        if (!onlyOnce && mCameraStateBean.isCam_sd_state() && mCameraStateBean.isCam_tf_cu_state()) {
            onlyOnce = true;
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.notifycation)
                    .setMessage(R.string.confirm_format_tfcard)
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            formatTF();
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .create().show();
        }
    }

    private void formatTF() {
        // Checks the card again at click time, because it may have been removed while the dialog
        // was open.
        if (!CmdManager.getInstance().getCurrentState().isCam_sd_state()) {
            getView().showToast(getActivity().getString(R.string.please_insert_tf_card));
            return;
        }
        getView().showLoading();
        // Formatting blocks, so it runs off the UI thread; the toast comes before closeLoading,
        // and both are called from this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = CmdManager.getInstance().formatTf();
                getView().showToast(result ? getActivity().getString(R.string.format_successfully) : getActivity().getString(R.string.format_failed));
                getView().closeLoading();
            }
        }).start();
    }

    public void getAdasCode(final HttpRequest.RequestIFace mFileDownloadInterface) {
        final String sn = CmdManager.getInstance().getDVRUid();
        // An empty DVR uid means no device id could be read; the failure is reported with code 18
        // and the camera's fd and cmd error values. A null callback gets nothing.
        if (TextUtils.isEmpty(sn)) {
            if (mFileDownloadInterface != null) {
                mFileDownloadInterface.onFail(18, mActivity.getString(R.string.onlyfile_tips)
                        + ",fd " + UvcCamera.getInstance().fd_error +
                        " cmd " + UvcCamera.getInstance().cmd_fd_error);
            }
            return;
        }
        // The HTTP request runs on its own thread, and results go to the given callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("sn", sn);
                params.put("customid", "1");
                params.put("version", "1");
                HttpRequest.getADASCode(params, mFileDownloadInterface);
            }
        }).start();

    }

    public void adasToggle(ForegroundService mForegroundService) {
        // Flips the stored toggle, then reads it back so the service gets the new value; for
        // example, stored false becomes true and setAdasEnable(true) is called.
        SharedPreferencesUtil.setAdasToggle(mActivity, !getIsOpenAads());
        mForegroundService.setAdasEnable(getIsOpenAads());
    }

    public boolean getIsOpenAads() {
        return SharedPreferencesUtil.getAdasToggle(mActivity);
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void playVoice() {
        // The snapshot sound setting defaults to on, so the click plays unless the user turned it
        // off.
        boolean isShutter = (boolean) SharedPreferencesUtil.getData(getActivity(), "switch_snapshot", true);
        if (!isShutter) {
            return;
        }
        LogUtils.d("zoulequan", " Build.BRAND " + Build.BRAND);
        SoundManager.getInstance().edogPlay(R.raw.camera_click);
    }

    private void initLoction() {
        GuideLoaction.getInstance().initLocation();
        GuideLoaction.getInstance().startLocation();
        GuideLoaction.getInstance().setOnLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // m/s -> km/h
                currentSpeed = location.getSpeed() * 3.6f;
            }
        });

    }

    public void clearAdasData() {
        CmdManager.getInstance().setUUIDCode("0000000000000000");
    }

    public float currentSpeed = 0.0f;
    int count = 0;
    long startTime = 0;

    private void printHz() {
        if (count < 1) {
            startTime = System.currentTimeMillis();
        }
        count++;
        if (System.currentTimeMillis() - startTime > 1000) {
            mView.showToast("ADAS侦率 " + count);
            LogUtils.d("侦率 " + count);
            count = 0;
            startTime = System.currentTimeMillis();
        }
    }

    protected boolean isZh() {
        // Matches when the locale's language code ends with "zh".
        return mActivity.getResources().getConfiguration().locale.getLanguage().endsWith("zh");
    }

    public void startArUpgrade(Context context) {
        // Type 2 selects the AR navigation check in installApp; type 0 would check for an app
        // upgrade.
        checkPermissionAndInstall(2);
    }


    private void checkPermissionAndInstall(final int type) {
        // From Android 8.0, installing APKs needs a separate per-app permission, so it is checked
        // before anything is installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //大于等于8.0
            if (mActivity.getPackageManager().canRequestPackageInstalls()) { // 有安装权限
                installApp(type);
            } else {
                if (mInstallPackagesPermissionDialog == null) {
                    mInstallPackagesPermissionDialog = new InstallPackagesPermissionDialog(mActivity);
                }
                mInstallPackagesPermissionDialog.show();
                // The listener is attached after show(). OK opens the settings screen, while
                // cancel still goes on to installApp without the permission.
                mInstallPackagesPermissionDialog.setOnFloatWindonsClickLinteners(new InstallPackagesPermissionDialog.OnFloatWindonsClickLinteners() {
                    @Override
                    public void onOk(View view) {
                        startAppSettings();
                    }

                    @Override
                    public void onCancel(View view) {
                        installApp(type);
                    }
                });
            }
        } else {
            installApp(type);
        }
    }

    private void startAppSettings() {
        Intent intent = new Intent();
        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        // From Android 8.0 the unknown-sources screen is per app; older versions use the general
        // security settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        } else {
            intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
        }
        mActivity.startActivity(intent);
    }

    private void installApp(final int appType) {
        // Stops here while a download is in progress or there is no network, and shows a toast
        // saying why.
        if (UpgradeManager.currentApkInfo.getState() == DownloadApkBean.DOWNLOADING) {//升级中
            getView().showToast(getActivity().getString(R.string.back_downloading));
            return;
        }
        if (!CameraStateUtil.isNetworkAvalible(getActivity())) {
            getView().showToast(getActivity().getString(R.string.no_network));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                getView().showLoading();
                // Loading is closed automatically after 5000 ms, whatever the upgrade check
                // returns.
                getView().timerCloseLoading(5000);
                switch (appType) {
                    case 0://升级
                        UpgradeManager.getInstance().checkAppUpdate();
                        break;
                    case 2://安装AR导航
                        UpgradeManager.getInstance().checkGDArUpdate();
                        break;
                    default:
                        break;
                }
            }
        }).start();
    }

    public void getSanction(long delay) {
        getSanction(delay, "");
    }

    /**
     * The report runs on its own thread, and SanctionRunnable waits for delay milliseconds before
     * gathering data.
     */
    public void getSanction(long delay, String dvrModel) {
        new Thread(new SanctionRunnable(this, delay)).start();
    }

    /**
     * Flips the stored edog toggle and starts or stops the service to match; unlike startEdog, it
     * does not check permissions or Config.isHideEdog.
     */
    public void edogSwitchClick() {
        boolean currentEdogState = SharedPreferencesUtil.getEdogMainBtnToggle(mActivity);
        LogUtils.d("isShowEdog " + currentEdogState);
        currentEdogState = !currentEdogState;
        SharedPreferencesUtil.setEdogMainBtnToggle(mActivity, currentEdogState);
        if (currentEdogState) {
            App.getInstance().startTuzhiService();
        } else {
            App.getInstance().stopTuzhiService();
        }
    }

}
