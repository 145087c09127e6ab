/*
 * Backs the camera settings screen. initData builds the rows, keeping only those the connected
 * device and build support, and resrefhData fills their switches and texts from CmdManager's state
 * and from SharedPreferences. When the user changes a setting, the presenter either writes a
 * preference or sends a CmdManager command on a new thread, then pushes the chosen text back to
 * ActivitySettings. Version dialogs lead to upgrade checks, which first pass an install-permission
 * check, and there are flows for formatting the TF card and preparing edog data. Several numeric
 * codes are plain indexes into string-array resources, so the order of those arrays must match the
 * codes used here.
 */
package com.telrilia.camera.presenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.telrilia.camera.App;
import com.telrilia.camera.Config;
import com.telrilia.camera.R;
import com.telrilia.camera.appupgrade.DownloadApkBean;
import com.telrilia.camera.appupgrade.UpgradeManager;
import com.telrilia.camera.base.BasePresenter;
import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.bean.SetItem;
import com.telrilia.camera.iface.ICameraStateChange;
import com.telrilia.camera.manager.CameraStateIml;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.SoundManager;
import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.util.FileUtils;
import com.telrilia.camera.util.LogUtils;
import com.telrilia.camera.utils.GlobalData;
import com.telrilia.camera.utils.SharedPreferencesUtil;
import com.telrilia.camera.view.activity.ActivitySettings;
import com.telrilia.camera.view.activity.DebugActivity;
import com.telrilia.camera.view.activity.TuXiaoTuActivity;
import com.telrilia.camera.view.customview.DialogHintTheme;
import com.telrilia.camera.view.customview.HotSpotSetting;
import com.telrilia.camera.view.customview.InstallPackagesPermissionDialog;
import com.telrilia.camera.view.h264.Utils;
import com.telrilia.camera.view.iface.ISettingView;
import com.lorvivan.cameramjpeg.UvcCamera;
import com.tencent.bugly.beta.Beta;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SettingPresenter extends BasePresenter<ISettingView, ActivitySettings> {

    /**
     * 1分钟
     */
    private static final int MINUTE_1 = 1;
    /**
     * 3分钟
     */
    private static final int MINUTE_3 = 3;
    /**
     * 5分钟
     */
    private static final int MINUTE_5 = 5;

    /**
     * Selector codes for the five value-list settings. showChoiseDialog, setParam and getParam
     * switch on them, and they are passed to ActivitySettings.setParamText so it knows which row
     * to update.
     */
    public static final int TYPE_LOW_FPS_REC = 0;
    public static final int TYPE_LOW_V_PRO = 1;
    public static final int TYPE_VOLUME = 2;
    public static final int TYPE_GSENSOR = 3;
    public static final int TYPE_PARK_MONITOR = 4;

    public SettingPresenter(ISettingView view, ActivitySettings activity) {
        super(view, activity);
    }

    /**
     * Writes current values into the rows built by initData, matching each row by its icon
     * resource id. A row whose icon is not listed below, or whose stored code has no case, keeps
     * its old value and checked state. A null list returns at once.
     */
    public void resrefhData(List<SetItem> datas) {
        if (datas == null) {
            return;
        }

        boolean edogSwitch = SharedPreferencesUtil.getEdogSettingBtnToggle(getActivity());
        String speedUnit = SharedPreferencesUtil.getSpeedUnit(mActivity);
        // Read once before the loop and used for the G-sensor row. Codes 0 to 3 become close, low,
        // middle and high.
        int gsensorValue = CmdManager.getInstance().getGseneorLever();

        boolean newEdogBackplay = SharedPreferencesUtil.getEdogBackPlay(getActivity());
        boolean newAdasBackplay = SharedPreferencesUtil.getAdasBackPlay(getActivity());


        int timelapse_video_recording = CmdManager.getInstance().getTimelapse_video_recording();
        String[] soundModelArray = getActivity().getResources()
                .getStringArray(R.array.array_sound_model);

        // The stored sound model and its label run in opposite order: model 0 shows array item 1,
        // and model 1 shows item 0. showChoiseSoundModel writes the same inverse, so picking row 0
        // stores 1, and the next refresh shows row 0's label again. Any other model leaves the
        // label empty.
        int model = SharedPreferencesUtil.getSoundModel(getActivity());
        String modelStr = "";
        switch (model) {
            case 0:
                modelStr = soundModelArray[1];
                break;
            case 1:
                modelStr = soundModelArray[0];
                break;
        }

        String[] adasDefaultSoundArray = getActivity().getResources()
                .getStringArray(R.array.array_adas_default_sound);
        String adasDefaultSound = SharedPreferencesUtil.getAdasDefaultSound(getActivity());
        String adasDefaultSoundStr = "";
        // Only "didi" and "en" have labels, matching the two values showChoiseAdasDefaultSound
        // stores. Any other stored string leaves the row blank.
        switch (adasDefaultSound) {
            case "didi":
                adasDefaultSoundStr = adasDefaultSoundArray[0];
                break;
            case "en":
                adasDefaultSoundStr = adasDefaultSoundArray[1];
                break;
        }

        String durtion = "";
        boolean sound = false;
        boolean flip = false;
        boolean mirror = false;
        boolean wifiHotSpot = false;
        // Without a camera state, the mute, flip, mirror and hotspot switches all stay false, the
        // duration text stays empty, and the getParam rows are not refreshed.
        CameraStateBean currentState = CmdManager.getInstance().getCurrentState();
        if (currentState != null) {
            sound = currentState.isCam_mute_state();
            flip = currentState.isCam_flip_state();
            // The hotspot switch is on for any non-zero WiFi state, not only for state 1.
            wifiHotSpot = currentState.getWifiState() != 0;
            LogUtils.d("resrefhData flip " + flip);
            mirror = currentState.isCam_mirror_state();
            currentState.getPreviewModel();

            // getParam also pushes the current text to the activity
            getParam(TYPE_GSENSOR);
            // Each getParam call also sends its text to the activity through setParamText. The
            // five value rows are therefore updated here rather than in the loop below.
            getParam(TYPE_VOLUME);
            getParam(TYPE_LOW_FPS_REC);
            getParam(TYPE_LOW_V_PRO);
            getParam(TYPE_PARK_MONITOR);

            int videoDuration = currentState.getVideoDuration();
            int index = -1;
            // Turns the minute code into a row index: 1 gives 0, 3 gives 1 and 5 gives 2. Any
            // other code keeps -1, which sends it to the fallback below.
            switch (videoDuration) {
                case MINUTE_1:
                    index = 0;
                    break;
                case MINUTE_3:
                    index = 1;
                    break;
                case MINUTE_5:
                    index = 2;
                    break;
            }
            String[] durations;
            // The same choice of array as in showChoiseVideoDuration, so an index computed here
            // points at the label the user picked there.
            if (CmdManager.getInstance().isSupperSmallVideo()) {
                durations = getActivity().getResources().getStringArray(R.array.array_video_duration_122);
            } else {
                durations = getActivity().getResources().getStringArray(R.array.array_video_duration);
            }
            // Falls back to the raw number when no array label fits. For example, a duration of 10
            // gives index -1, so the row shows "10".
            if (durations == null || durations.length <= index || index < 0) {
                durtion = currentState.getVideoDuration() + "";
            } else {
                durtion = durations[index];
            }
        }

        String resolving = "";
        // Shows the HD label for dual-camera or WiFi devices and the 1080p label otherwise.
        // initData leaves out the resolution row for WiFi devices, so there the value has no row
        // to land in.
        if (CmdManager.getInstance().isDoubleCamera() || CmdManager.getInstance().isSupperWifi()) {
            resolving = getActivity().getString(R.string.set_resolution_hd);
        } else {
            resolving = getActivity().getString(R.string.set_resolution_hd1080p);
        }

        for (SetItem item : datas) {
            // Matching on icon ids means each icon must be used by one row only. A second row with
            // the same icon would get the same value.
            switch (item.getIcon()) {
                case R.mipmap.synmoon_icon_item_edog:
                    item.setChecked(edogSwitch);
                    break;
                case R.mipmap.synmoon_icon_item_mirror:
                    item.setChecked(mirror);
                    break;
                case R.mipmap.synmoon_icon_item_overturn:
                    item.setChecked(flip);
                    break;
                case R.mipmap.synmoon_icon_item_frequency:
                    item.setChecked(sound);
                    break;
                case R.mipmap.synmoon_icon_item_durtion:
                    item.setValue(durtion);
                    break;
                case R.mipmap.synmoon_icon_item_resolving:
                    item.setValue(resolving);
                    break;
                case R.mipmap.icon_item_speed_unit:
                    item.setValue(speedUnit);
                    break;
                case R.mipmap.synmoon_icon_item_adas_sound_type:
                    item.setValue(modelStr);
                    break;
                case R.mipmap.synmoon_icon_item_adas_default_sound:
                    item.setValue(adasDefaultSoundStr);
                    break;
                case R.mipmap.synmoon_icon_item_ssly:
                    // Time-lapse codes 0 to 4 match the five strings below and the five rows of
                    // showChoiseSuoshiluying. Other codes leave the row unchanged.
                    switch (timelapse_video_recording) {
                        case 0:
                            item.setValue(getActivity().getResources().getString(R.string.set_suoshiluying_close));
                            break;
                        case 1:
                            item.setValue(getActivity().getResources().getString(R.string.set_suoshiluying_ten_m));
                            break;
                        case 2:
                            item.setValue(getActivity().getResources().getString(R.string.set_suoshiluying_twelve_h));
                            break;
                        case 3:
                            item.setValue(getActivity().getResources().getString(R.string.set_suoshiluying_twenty_four_h));
                            break;
                        case 4:
                            item.setValue(getActivity().getResources().getString(R.string.set_suoshiluying_forty_eight_h));
                            break;
                    }
                    break;
                case R.mipmap.synmoon_icon_item_wifi_hotspot_toggle:
                    item.setChecked(wifiHotSpot);
                    break;
                case R.mipmap.adas_backplay:
                    Log.e("adas_backplay", "" + newAdasBackplay);
                    item.setChecked(newAdasBackplay);
                    break;
                case R.mipmap.edog_backplay:
                    Log.e("edog_backplay", "" + newEdogBackplay);
                    item.setChecked(newEdogBackplay);
                    break;
                case R.mipmap.g_sonser:
                    switch (gsensorValue) {
                        case 0:
                            item.setValue(getActivity().getResources().getString(R.string.close));
                            break;
                        case 1:
                            item.setValue(getActivity().getResources().getString(R.string.low));
                            break;
                        case 2:
                            item.setValue(getActivity().getResources().getString(R.string.middle));
                            break;
                        case 3:
                            item.setValue(getActivity().getResources().getString(R.string.high));
                            break;
                    }
                    break;
            }
        }

    }

    /**
     * Builds the row list in display order, in groups: image, device, about, edog and system
     * manager. Each SetItem carries its group title twice, as text and as a resource id, plus a
     * label, an icon id, a row type, an initial value and an unchecked state. The icon id is the
     * key that resrefhData and the activity use to find a row. Optional rows depend on CmdManager
     * capability flags, Config.isHideEdog and Utils.isSupperGDAR, so the length and positions of
     * the list change from device to device.
     */
    public List<SetItem> initData() {
        List<SetItem> list = new ArrayList<>();

        //图像设置
        if (!CmdManager.getInstance().isSupperWifi()) {
            // Rows start with placeholder values (null for switches, an empty string or a fixed
            // label for text rows). resrefhData fills in the real values.
            list.add(new SetItem(ridToString(R.string.set_adapter_title_img), ridToString(R.string.set_resolution), R.mipmap.synmoon_icon_item_resolving, SetItem.TYPE_STRING, ridToString(R.string.set_resolution_hd1080p), false, R.string.set_adapter_title_img));
        }
        list.add(new SetItem(ridToString(R.string.set_adapter_title_img), ridToString(R.string.set_flip_over), R.mipmap.synmoon_icon_item_overturn, SetItem.TYPE_SWITCH, null, false, R.string.set_adapter_title_img));
        list.add(new SetItem(ridToString(R.string.set_adapter_title_img), ridToString(R.string.set_video_duration), R.mipmap.synmoon_icon_item_durtion, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_img));
        list.add(new SetItem(ridToString(R.string.set_adapter_title_img), ridToString(R.string.set_mirror), R.mipmap.synmoon_icon_item_mirror, SetItem.TYPE_SWITCH, null, false, R.string.set_adapter_title_img));
        list.add(new SetItem(ridToString(R.string.set_adapter_title_img), ridToString(R.string.adas_back_play), R.mipmap.adas_backplay, SetItem.TYPE_SWITCH, null, false, R.string.set_adapter_title_img));
        if (!Config.isHideEdog()) {
            // Hidden together with the edog switch row further down, both controlled by
            // Config.isHideEdog.
            list.add(new SetItem(ridToString(R.string.set_adapter_title_img), ridToString(R.string.edog_back_play), R.mipmap.edog_backplay, SetItem.TYPE_SWITCH, null, false, R.string.set_adapter_title_img));
        }

        //设备设置
        list.add(new SetItem(ridToString(R.string.set_adapter_title_dev), ridToString(R.string.set_recording), R.mipmap.synmoon_icon_item_frequency, SetItem.TYPE_SWITCH, null, false, R.string.set_adapter_title_dev));
        list.add(new SetItem(ridToString(R.string.set_adapter_title_dev), ridToString(R.string.sound_model), R.mipmap.synmoon_icon_item_adas_sound_type, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_dev));
        list.add(new SetItem(ridToString(R.string.set_adapter_title_dev), ridToString(R.string.set_format), R.mipmap.synmoon_icon_item_formatting, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_dev));
        // The G-sensor, volume, time-lapse, low-voltage and parking rows line up with the TYPE_
        // selectors. Each appears only when the device reports support for it.
        if (CmdManager.getInstance().isSupperGsersor()) {
            list.add(new SetItem(ridToString(R.string.set_adapter_title_dev), ridToString(R.string.set_gensor), R.mipmap.synmoon_icon_item_gsensor, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_dev));
        }
        if (CmdManager.getInstance().isSupperVolume()) {
            list.add(new SetItem(ridToString(R.string.set_adapter_title_dev), ridToString(R.string.set_volume), R.mipmap.synmoon_icon_item_volume, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_dev));
        }
        if (CmdManager.getInstance().isSupperSSLY()) {
            list.add(new SetItem(ridToString(R.string.set_adapter_title_dev), ridToString(R.string.set_low_fps_rec), R.mipmap.synmoon_icon_item_low_fps_rec, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_dev));
        }
        if (CmdManager.getInstance().isSupperLowVoltageProtection()) {
            list.add(new SetItem(ridToString(R.string.set_adapter_title_dev), ridToString(R.string.set_low_voltage_protection), R.mipmap.synmoon_icon_item_low_voltage_protection, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_dev));
        }
        if (CmdManager.getInstance().isSupperParkMonitor()) {
            list.add(new SetItem(ridToString(R.string.set_adapter_title_dev), ridToString(R.string.set_park_monitor), R.mipmap.synmoon_icon_item_park_monitor, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_dev));
        }
        if (CmdManager.getInstance().isSupperWifi()) {
            // Only WiFi devices get the hotspot switch and the hotspot info row. The info row
            // opens showWifiInfoDialog.
            list.add(new SetItem(ridToString(R.string.set_adapter_title_dev), ridToString(R.string.wifi_hotspot), R.mipmap.synmoon_icon_item_wifi_hotspot_toggle, SetItem.TYPE_SWITCH, null, false, R.string.set_adapter_title_dev));
            list.add(new SetItem(ridToString(R.string.set_adapter_title_dev), ridToString(R.string.wifi_hotspot_info), R.mipmap.synmoon_icon_item_wifi_hotspot_info, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_dev));
        }

        //关于
        list.add(new SetItem(ridToString(R.string.set_adapter_title_about), ridToString(R.string.set_about_dev), R.mipmap.synmoon_icon_item_about_app, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_about));
        list.add(new SetItem(ridToString(R.string.set_adapter_title_about), ridToString(R.string.set_about_app), R.mipmap.synmoon_icon_item_about, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_about));
        if (Utils.isSupperGDAR()) {
            list.add(new SetItem(ridToString(R.string.set_adapter_title_about), ridToString(R.string.set_about_ar), R.mipmap.synmoon_icon_item_ar, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_about));
        }

        //edog
        if (!Config.isHideEdog()) {
            list.add(new SetItem(ridToString(R.string.edog_setting), ridToString(R.string.edog), R.mipmap.synmoon_icon_item_edog, SetItem.TYPE_SWITCH, null, false, R.string.edog_setting));
        }

        // Always the last row, so it stays at the end whatever optional rows come before it.
        list.add(new SetItem(ridToString(R.string.set_adapter_title_system_manager), ridToString(R.string.developer_options), R.mipmap.developer, SetItem.TYPE_STRING, "", false, R.string.set_adapter_title_system_manager));
        return list;
    }

    /**
     * Shows the app version. Its button runs the install-permission check with download type 0,
     * which in installApp means an app update check through UpgradeManager.
     */
    public void aboutApp(Context c) {
        new DialogHintTheme(c).builder()
                .setTitle(ridToString(R.string.dialog_format_title_prompt))
                .setMsg(ridToString(R.string.app_version) + CameraStateUtil.getVersionName(mActivity))
                .setNegativeButton(ridToString(R.string.check_new_version), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkPermissionAndInstall(0);
                    }
                }).show();
    }

    /**
     * The same dialog as aboutApp, but download type 3 sends the check to the Bugly Beta upgrade
     * flow instead of UpgradeManager.
     */
    public void aboutAppBugly(Context c) {
        new DialogHintTheme(c).builder()
                .setTitle(ridToString(R.string.dialog_format_title_prompt))
                .setMsg(ridToString(R.string.app_version) + CameraStateUtil.getVersionName(mActivity))
                .setNegativeButton(ridToString(R.string.check_new_version), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkPermissionAndInstall(3);
                    }
                }).show();
    }

    /**
     * On Android 8.0 and later, opens the per-app setting for installing unknown apps. Older
     * versions open the general security settings. In both cases the intent data is this app's
     * package URI.
     */
    private void startAppSettings() {
        Intent intent = new Intent();
        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        } else {
            intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
        }
        mActivity.startActivity(intent);
    }


    /**
     * Shows the hotspot setting dialog through the activity's fragment manager, with the tag
     * "wifiDialog".
     */
    public void showWifiInfoDialog() {
        HotSpotSetting dialog = new HotSpotSetting();
        dialog.show(mActivity.getFragmentManager(), "wifiDialog");
    }

    /**
     * 切换wifi热点开关
     */
    public void wifiHotSpot(final boolean open) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CmdManager.getInstance().wifiHotSpotSwitch(!open);
            }
        }).start();
    }

    /**
     * Starts an upgrade check for one target: 0 is the app, 1 is the device, 2 is the AR package
     * and 3 is Bugly. Type 3 returns before the download-state and network checks. The other types
     * stop with a toast while a download is already running or when there is no network. Otherwise
     * a new thread shows the loading view and calls the matching UpgradeManager check. A type
     * outside 0 to 2 only shows the loading view.
     */
    private void installApp(int downloadType) {
        if (downloadType == 3) {
            Beta.checkUpgrade();
            return;
        }
        if (UpgradeManager.currentApkInfo.getState() == DownloadApkBean.DOWNLOADING) {
            getView().showToast(UpgradeManager.getInstance().toStateString(mActivity));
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
                switch (downloadType) {
                    case 0:
                        UpgradeManager.getInstance().checkAppUpdate();
                        break;
                    case 1:
                        UpgradeManager.getInstance().checkDevUpdate();
                        break;
                    case 2:
                        UpgradeManager.getInstance().checkGDArUpdate();
                        break;
                }
            }
        }).start();
    }

    /**
     * Reads the device version when the dialog is built, so the text does not change while the
     * dialog is open. The button checks first that the UVC camera is initialised and then that the
     * device supports upgrades. It calls installApp(1) directly, without the install-permission
     * check that the app and AR dialogs go through.
     */
    public void aboutDevice(Context c) {
        final String versionName = CmdManager.getInstance().getDeviceVersion();
        new DialogHintTheme(c).builder()
                .setTitle(ridToString(R.string.dialog_format_title_prompt))
                .setMsg(ridToString(R.string.dev_version) + versionName)
                .setNegativeButton(ridToString(R.string.check_new_version), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!UvcCamera.getInstance().isInit()) {
                            getView().showToast(mActivity.getString(R.string.undetected_device));
                            return;
                        }

                        if (!CmdManager.getInstance().isSupperDevUpgrade()) {
                            getView().showToast(mActivity.getString(R.string.no_update));
                            return;
                        }
                        installApp(1);
                    }
                }).show();
    }

    /**
     * Looks up the AR package with Utils.getAppInfo. A null result means it is not installed, and
     * the dialog offers a download. Otherwise it shows the "versionName" entry. Both branches run
     * the permission check with download type 2.
     */
    public void ar(Context context) {
        HashMap<String, Object> info = Utils.getAppInfo(mActivity, "com.autonavi.amapauto");

        String msg;
        String btnStr;
        if (info == null) {
            msg = ridToString(R.string.gd_not_installed);
            btnStr = ridToString(R.string.click_download);
        } else {
            String versionName = (String) info.get("versionName");
            msg = ridToString(R.string.gdar_version) + versionName;
            btnStr = ridToString(R.string.check_new_version);
        }

        new DialogHintTheme(context).builder()
                .setTitle(ridToString(R.string.dialog_format_title_prompt))
                .setMsg(msg)
                .setNegativeButton(btnStr, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        checkPermissionAndInstall(2);
                    }
                }).show();
    }


    public void goUserFeedbackActivity() {
        getActivity().startActivity(new Intent(getActivity(), TuXiaoTuActivity.class));
    }


    /**
     * Created the first time it is needed and then reused, so repeated checks show the same dialog
     * instead of building a new one.
     */
    private InstallPackagesPermissionDialog mInstallPackagesPermissionDialog;

    /**
     * 8.0以下直接进行安装 8.0以上判断是否有安装的权限  如果有直接安装 如果没有则申请
     */
    private void checkPermissionAndInstall(final int downloadType) {
        //小于8.0直接安装
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            installApp(downloadType);
            return;
        }
        if (mActivity.getPackageManager().canRequestPackageInstalls()) {
            installApp(downloadType);
        } else {
            // The listener is set again on each call, so the Cancel button uses the download type
            // of the latest call. OK only opens settings and does not resume the download. Cancel
            // goes on with the check without permission.
            if (mInstallPackagesPermissionDialog == null) {
                mInstallPackagesPermissionDialog = new InstallPackagesPermissionDialog(mActivity);
            }
            mInstallPackagesPermissionDialog.show();
            mInstallPackagesPermissionDialog.setOnFloatWindonsClickLinteners(new InstallPackagesPermissionDialog.OnFloatWindonsClickLinteners() {
                @Override
                public void onOk(View v) {
                    startAppSettings();
                }

                @Override
                public void onCancel(View v) {
                    installApp(downloadType);
                }
            });
        }
    }

    public void goDebugActivity() {
        getActivity().startActivity(new Intent(getActivity(), DebugActivity.class));
    }


    /**
     * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED. A missing
     * ConnectivityManager or a null array gives false.
     */
    private boolean isNetworkAvalible(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            return false;
        }
        NetworkInfo[] networkInfos = conn.getAllNetworkInfo();
        if (networkInfos != null) {
            for (int i = 0; i < networkInfos.length; i++) {
                if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A confirm dialog for formatting the TF card. The negative button is labelled OK and runs
     * formatTF; the positive button is labelled Cancel and has no listener.
     */
    public void showFormatTFDialog() {
        new DialogHintTheme(getActivity()).builder()
                .setTitle(ridToString(R.string.dialog_format_title_prompt))
                .setMsg(ridToString(R.string.dialog_format_msg_content))
                .setNegativeButton(ridToString(R.string.dialog_btn_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        formatTF();
                    }
                })
                .setPositiveButton(ridToString(R.string.dialog_btn_cancel), null)
                .show();
    }

    /**
     * Sends the flip command on a new thread, so the method returns before the device is updated.
     * The switch state comes back through resrefhData on the next refresh.
     */
    public void flipOver(final boolean flip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CmdManager.getInstance().flipOver(flip);
            }
        }).start();
    }

    public void mirror(final boolean mirror) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CmdManager.getInstance().mirror(mirror);
            }
        }).start();
    }

    /**
     * Stores the sound model as the reverse of the row index (row 0 stores 1, row 1 stores 0). It
     * then reads the stored value back into SoundManager, so the preference and the player always
     * agree. The picked label goes straight to the activity.
     */
    public void showChoiseSoundModel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog);
        final String[] items = getActivity().getResources().getStringArray(R.array.array_sound_model);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        SharedPreferencesUtil.setSoundModel(getActivity(), 1);
                        break;
                    case 1:
                        SharedPreferencesUtil.setSoundModel(getActivity(), 0);
                        break;
                }
                SoundManager.getInstance().setSoundModel(SharedPreferencesUtil.getSoundModel(getActivity()));
                getActivity().resrefhSoundModel(items[which]);
            }
        });
        builder.show();
    }

    /**
     * Sends 1 when enabled and 0 otherwise as the preview-model code.
     */
    public void imageEnhance(final boolean open) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CmdManager.getInstance().previewModelToggle(open ? 1 : 0);
            }
        }).start();
    }

    /**
     * Returns false, without sending a command, when the state reports no SD card, so the caller
     * can undo the switch. A true result only means the command was started on a new thread, not
     * that the device accepted it.
     */
    public boolean soundRecord(final boolean mute) {
        if (!CmdManager.getInstance().getCurrentState().isCam_sd_state()) {
            getView().showToast(ridToString(R.string.please_insert_tf_card));
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                CmdManager.getInstance().recSound(mute);
            }
        }).start();
        return true;
    }


    /**
     * The SD-card check and the loading view run on the calling thread. The blocking format call,
     * the result toast and the closing of the loading view run on the new thread, in that order.
     */
    private void formatTF() {
        if (!CmdManager.getInstance().getCurrentState().isCam_sd_state()) {
            getView().showToast(ridToString(R.string.please_insert_tf_card));
            return;
        }
        getView().showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean formatTfSuccess = CmdManager.getInstance().formatTf();
                getView().showToast(ridToString(formatTfSuccess ? R.string.format_successfully : R.string.format_failed));
                getView().closeLoading();
            }
        }).start();
    }


    /**
     * Uses the same array choice as resrefhData, so rows 0 to 2 send the 1-, 3- and 5-minute
     * codes. A row beyond 2 sends nothing but still updates the displayed text.
     */
    public void showChoiseVideoDuration() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog);
        final String[] items;
        if (CmdManager.getInstance().isSupperSmallVideo()) {
            items = getActivity().getResources().getStringArray(R.array.array_video_duration_122);
        } else {
            items = getActivity().getResources().getStringArray(R.array.array_video_duration);
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        setVideoDuration(MINUTE_1);
                        break;
                    case 1:
                        LogUtils.d("录像时长 SettingPresenter showChoiseVideoDuration()");
                        setVideoDuration(MINUTE_3);
                        break;
                    case 2:
                        setVideoDuration(MINUTE_5);
                        break;
                }
                getActivity().setVideoDurationText(items[which]);
            }
        });
        builder.show();
    }

    /**
     * An unknown type falls back to the time-lapse array for display. setParam ignores unknown
     * types, so picking a row then sends nothing.
     */
    public void showChoiseDialog(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog);
        final String[] items;
        switch (type) {
            case TYPE_VOLUME:
                items = getActivity().getResources().getStringArray(R.array.array_volume);
                break;
            case TYPE_GSENSOR:
                items = getActivity().getResources().getStringArray(R.array.array_gsensor);
                break;
            case TYPE_LOW_FPS_REC:
                items = getActivity().getResources().getStringArray(R.array.array_low_fps_rec);
                break;
            case TYPE_LOW_V_PRO:
                items = getActivity().getResources().getStringArray(R.array.array_low_voltage_protection);
                break;
            case TYPE_PARK_MONITOR:
                items = getActivity().getResources().getStringArray(R.array.array_park_monitor);
                break;
            default:
                items = getActivity().getResources().getStringArray(R.array.array_low_fps_rec);
                break;
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row index itself is the value sent. For example, picking the third volume
                // row sends setVolume(2), and getParam later turns 2 back into items[2].
                setParam(type, which);
                getActivity().setParamText(items[which], type);
            }
        });
        builder.show();
    }

    /**
     * Stores the negation of the argument. resrefhData reads the stored value straight into the
     * switch, so passing true leaves the switch unchecked on the next refresh.
     */
    public void setAdasBackplay(boolean adasBackplay) {
        Log.e("setAdasBackplay", "" + adasBackplay);
        SharedPreferencesUtil.setAdasBackPlay(getActivity(), !adasBackplay);
    }

    /**
     * Works like setAdasBackplay: the negated value is stored, and resrefhData shows the stored
     * value as it is.
     */
    public void setEdogBackplay(boolean edogBackplay) {
        Log.e("setEdogBackplay", "" + edogBackplay);
        SharedPreferencesUtil.setEdogBackPlay(getActivity(), !edogBackplay);
    }

    public void setVideoDuration(final int minutes) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CmdManager.getInstance().setVideoDuration(minutes);
            }
        }).start();
    }

    /**
     * Sends one value-list setting on a new thread. An unknown type starts a thread that does
     * nothing.
     */
    public void setParam(final int type, final int param) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case TYPE_VOLUME:
                        CmdManager.getInstance().setVolume(param);
                        break;
                    case TYPE_GSENSOR:
                        CmdManager.getInstance().setGseneorLever(param);
                        break;
                    case TYPE_LOW_FPS_REC:
                        CmdManager.getInstance().setTimelapse_video_recording(param);
                        break;
                    case TYPE_LOW_V_PRO:
                        CmdManager.getInstance().setLowVoltageProtection(param);
                        break;
                    case TYPE_PARK_MONITOR:
                        CmdManager.getInstance().setParkingMonitoring(param);
                        break;
                }
            }
        }).start();
    }

    /**
     * Reads the device value for one setting and turns it into that setting's label. It sends the
     * label to the activity and also returns it. A value outside the array shows as its number: a
     * volume of 5 with four labels gives "5".
     */
    private String getParam(final int type) {
        final String[] items;
        int value = -1;
        switch (type) {
            case TYPE_VOLUME:
                items = getActivity().getResources().getStringArray(R.array.array_volume);
                value = CmdManager.getInstance().getVolume();
                LogUtils.writeInitLog("获取音量:" + value);
                break;
            case TYPE_GSENSOR:
                items = getActivity().getResources().getStringArray(R.array.array_gsensor);
                value = CmdManager.getInstance().getGseneorLever();
                LogUtils.writeInitLog("获取Gsensor:" + value);
                break;
            case TYPE_LOW_FPS_REC:
                items = getActivity().getResources().getStringArray(R.array.array_low_fps_rec);
                value = CmdManager.getInstance().getTimelapse_video_recording();
                LogUtils.writeInitLog("获取缩时录影:" + value);
                break;
            case TYPE_LOW_V_PRO:
                items = getActivity().getResources().getStringArray(R.array.array_low_voltage_protection);
                value = CmdManager.getInstance().getLowVoltageProtection();
                LogUtils.writeInitLog("获取低电压保护:" + value);
                break;
            case TYPE_PARK_MONITOR:
                items = getActivity().getResources().getStringArray(R.array.array_park_monitor);
                value = CmdManager.getInstance().getParkingMonitoring();
                LogUtils.writeInitLog("获取停车监控:" + value);
                break;
            default:
                items = null;
                break;
        }
        if (items == null) {
            // An unknown type returns early, without calling setParamText.
            return "unknow";
        }
        String text;
        if (items.length <= value || value < 0) {
            text = value + "";
        } else {
            text = items[value];
        }
        getActivity().setParamText(text, type);
        return text;
    }

    /**
     * Sends the same command as setParam with TYPE_GSENSOR, on its own thread.
     */
    public void setGSonser(final int level) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CmdManager.getInstance().setGseneorLever(level);
            }
        }).start();
    }

    public void showChoiseSpeedUnit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog);
        final String[] items = getActivity().getResources().getStringArray(R.array.array_speed_unit);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves the unit string and sends CmdManager the speed value that GlobalData holds
                // for that unit, so the preference and the device change together.
                switch (which) {
                    case 0:
                        SharedPreferencesUtil.setSpeedUnit(mActivity, "km/h");
                        CmdManager.getInstance().setSpeed(GlobalData.speedKM);
                        break;
                    case 1:
                        SharedPreferencesUtil.setSpeedUnit(mActivity, "mi/h");
                        CmdManager.getInstance().setSpeed(GlobalData.speedMI);
                        break;
                }
                getActivity().setSpeedUnitText(items[which]);
            }
        });
        builder.show();
    }

    public void showChoiseAdasDefaultSound() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog);
        final String[] items = getActivity().getResources().getStringArray(R.array.array_adas_default_sound);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stored keys "didi" and "en" are the two values resrefhData turns back into
                // labels of the same array.
                switch (which) {
                    case 0:
                        SharedPreferencesUtil.setAdasDefaultSound(mActivity, "didi");
                        break;
                    case 1:
                        SharedPreferencesUtil.setAdasDefaultSound(mActivity, "en");
                        break;
                }
                getActivity().setAdasDefaultSoundText(items[which]);
            }
        });
        builder.show();
    }

    public void showChoiseSuoshiluying() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog);
        // Rows are only added when the device supports time-lapse. Row indexes 0 to 4 are sent
        // unchanged as the time-lapse code.
        if (CmdManager.getInstance().isSupperSSLY()) {
            final String[] items = getActivity().getResources().getStringArray(R.array.suoshiluying_adjust_array);
            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            setSuoshiluying(0);
                            break;
                        case 1:
                            setSuoshiluying(1);
                            break;
                        case 2:
                            setSuoshiluying(2);
                            break;
                        case 3:
                            setSuoshiluying(3);
                            break;
                        case 4:
                            setSuoshiluying(4);
                            break;
                    }
                    getActivity().setSuoshiluyingText(items[which]);
                }
            });
        }
        builder.show();
    }

    public void setSuoshiluying(final int level) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CmdManager.getInstance().setTimelapse_video_recording(level);
            }
        }).start();
    }

    /**
     * Resolves a string through the activity, so it can only be used while an activity is
     * attached.
     */
    private String ridToString(int resID) {
        return getActivity().getString(resID);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers a state listener on each resume that makes the view refresh on any camera
        // state change. The null check skips the refresh when no view is attached.
        CameraStateIml.getInstance().setOnCameraStateListner(new ICameraStateChange() {
            @Override
            public void stateChange() {
                if (getView() != null) {
                    getView().resrefhView();
                }
            }
        });
    }

    /**
     * Toggles edog based on the stored setting switch. Turning off clears both the setting and
     * main toggles, stops the service and reports false. Turning on reports true at once when the
     * data file is already under EDOG_PATH. Otherwise a new thread copies the file from assets if
     * permissions are granted. A copy error reports false with the exception text. Missing
     * permissions report false and then request them. Turning on does not write the toggles here,
     * and the result callbacks from the thread arrive off the UI thread.
     */
    public void edogSwitchCheck() {
        boolean edog = SharedPreferencesUtil.getEdogSettingBtnToggle(getActivity());
        LogUtils.d("edog " + edog);
        if (edog) {
            SharedPreferencesUtil.setEdogSettingBtnToggle(getActivity(), false);
            SharedPreferencesUtil.setEdogMainBtnToggle(getActivity(), false);
            App.getInstance().stopTuzhiService();
            mView.edogResult(false, null);
        } else {

            if (new File(App.EDOG_PATH + "map03apk.bin").exists()) {
                mView.edogResult(true, null);
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (EasyPermissions.hasPermissions(mActivity, MainPresenter.PERMISSIONS)) {
                        try {
                            FileUtils.Assets2Sd1(mActivity, "map03apk.bin", App.EDOG_PATH + "map03apk.bin");
                            mView.edogResult(true, null);
                        } catch (IOException e) {
                            e.printStackTrace();
                            mView.edogResult(false, getActivity().getString(R.string.edog_data_copy_fail) + " " + e);
                        }
                    } else {
                        mView.edogResult(false, null);
                        EasyPermissions.requestPermissions(mActivity,
                                getActivity().getString(R.string.string_help_text), 0,
                                MainPresenter.PERMISSIONS);
                    }
                }
            }).start();
        }
    }

}
