/*
 * Runs a settings screen for a camera: a sticky-header grid of SetItem rows whose clicks and
 * toggles are dispatched by each row's icon resource id to a SettingPresenter. The presenter
 * answers through the view methods to set row values, show toasts and drive a loading dialog. The
 * list field is the grid's single data source, so each change edits an item in it, lets the
 * presenter refresh it and then notifies the adapter. Listeners set in initListener follow app,
 * device and AR downloads, and the isUpgradeing flag ties a finished device download to the next
 * successful preview init.
 */
package com.telrilia.camera.view.activity;

import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.telrilia.camera.App;
import com.telrilia.camera.R;
import com.telrilia.camera.appupgrade.FileDownloadInterface;
import com.telrilia.camera.appupgrade.UpgradeManager;
import com.telrilia.camera.base.BaseActivity;
import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.bean.SetItem;
import com.telrilia.camera.iface.ICameraStateChange;
import com.telrilia.camera.iface.ICoreClientCallback;
import com.telrilia.camera.iface.ISettingOnClickListener;
import com.telrilia.camera.manager.CameraStateIml;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.presenter.SettingPresenter;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.util.LogUtils;
import com.telrilia.camera.utils.SharedPreferencesUtil;
import com.telrilia.camera.utils.ToastUtils;
import com.telrilia.camera.view.adapter.SettingHeaderGridAdapter;
import com.telrilia.camera.view.customview.DevUpgradeDialog;
import com.telrilia.camera.view.iface.ISettingView;
import com.lorvivan.cameramjpeg.UvcCamera;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

public class ActivitySettings extends BaseActivity implements ISettingView, ICoreClientCallback, ICameraStateChange {

    /**
     * Message code that mHandler answers by re-running presenter.resrefhData on list and notifying
     * the adapter; any other what value is ignored.
     */
    private static final int WHAT_RESREFH_VIEW = 5;

    /**
     * Request code checked in onRequestPermissionsResult; a grant under this code starts the
     * service through App.getInstance().startTuzhiService().
     */
    public static final int REQUEST_CODE_EDOG = 0;

    /**
     * Built as a field initializer, so it exists before onCreate and before any init hook uses it;
     * this activity is passed in both parameter positions.
     */
    private SettingPresenter presenter = new SettingPresenter(this, this);
    /**
     * Backing list shared by the adapter, the presenter's resrefhData calls and every setter
     * below; it stays null until init runs, so the setters that iterate it need init to have run
     * first.
     */
    private List<SetItem> list = null;
    private StickyGridHeadersGridView gridView = null;
    private SettingHeaderGridAdapter adapter;
    private LinearLayout back;
    /**
     * Row callback handed to the adapter in init; it is only assigned in initListener, so
     * initListener must run before init or the adapter receives null.
     */
    private ISettingOnClickListener mListener;
    private DevUpgradeDialog dialog;
    /**
     * Set when a device firmware download completes and cleared on failure or on shown success;
     * OnInitPreview acts only while it is true.
     */
    private boolean isUpgradeing = false;
    private int upgradeProgress = 0;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpgradeManager.init(this, "SMDriveRecorder.apk");
        // Registers for camera callbacks such as OnInitPreview and for state changes through
        // stateChange; onDestroy removes both, so each add must stay paired with its removal.
        UvcCamera.getInstance().addListener(this);
        CameraStateIml.getInstance().addListener(this);
        // If the current state reports recording, recToggle is called once when the screen is
        // created; when not recording nothing is sent.
        if (CmdManager.getInstance().getCurrentState().isCam_rec_state()) {
            CmdManager.getInstance().recToggle();
        }
        // One dialog is reused for every device upgrade message; the download callbacks only
        // change its content, its OK button and its progress view.
        this.dialog = new DevUpgradeDialog(this);
    }

    @Override
    protected void onDestroy() {
        // Removes the same two listeners added in onCreate before the base teardown, so camera and
        // state callbacks stop reaching this activity.
        UvcCamera.getInstance().removeListener(this);
        CameraStateIml.getInstance().delListener(this);
        super.onDestroy();
    }

    @Override
    protected void init() {
        // Copies the presenter's items into a fresh list, then lets resrefhData fill in current
        // values before the adapter first draws them.
        list = new ArrayList<>();
        List<SetItem> listItem = presenter.initData();
        for (SetItem item : listItem) {
            list.add(item);
        }
        presenter.resrefhData(list);
        adapter = new SettingHeaderGridAdapter(this, list, mListener);
        gridView.setAdapter(adapter);
    }


    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        gridView = (StickyGridHeadersGridView) findViewById(R.id.id_Headrs_GridView);
        back = (LinearLayout) findViewById(R.id.id_ll_sample_back);
    }

    @Override
    protected void initListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mListener = new ISettingOnClickListener() {


            @Override
            public void onClick(SetItem item) {
                // Dispatch is by the row's icon resource id, so rows that need different actions
                // must use different icons; an icon with no case falls to default and does
                // nothing.
                switch (item.getIcon()) {

                    case R.mipmap.icon_item_speed_unit://速度单位
                        presenter.showChoiseSpeedUnit();
                        break;
                    case R.mipmap.developer:
                        presenter.goDebugActivity();
                        break;
                    case R.mipmap.user_feedback:
                        presenter.goUserFeedbackActivity();
                        break;
                    case R.mipmap.synmoon_icon_item_about:
                        // The saved channel picks the about flow: 1 calls aboutApp, 2 calls
                        // aboutAppBugly, and any other value does nothing.
                        int appUpgradeChannel = SharedPreferencesUtil.getAppUpgradeChannel(ActivitySettings.this);
                        if (appUpgradeChannel == 1)
                            presenter.aboutApp(ActivitySettings.this);
                        else if (appUpgradeChannel == 2)
                            presenter.aboutAppBugly(ActivitySettings.this);
                        break;
                    case R.mipmap.synmoon_icon_item_about_app:
                        presenter.aboutDevice(ActivitySettings.this);
                        break;

                    case R.mipmap.synmoon_icon_item_formatting:
                        presenter.showFormatTFDialog();
                        break;

                    case R.mipmap.synmoon_icon_item_park_monitor:
                        // These types must match the type to icon mapping in setParamText.
                        presenter.showChoiseDialog(SettingPresenter.TYPE_PARK_MONITOR);
                        break;
                    case R.mipmap.synmoon_icon_item_gsensor:
                        presenter.showChoiseDialog(SettingPresenter.TYPE_GSENSOR);
                        break;
                    case R.mipmap.synmoon_icon_item_volume:
                        presenter.showChoiseDialog(SettingPresenter.TYPE_VOLUME);
                        break;
                    case R.mipmap.synmoon_icon_item_low_voltage_protection:
                        presenter.showChoiseDialog(SettingPresenter.TYPE_LOW_V_PRO);
                        break;
                    case R.mipmap.synmoon_icon_item_low_fps_rec:
                        presenter.showChoiseDialog(SettingPresenter.TYPE_LOW_FPS_REC);
                        break;
                    case R.mipmap.synmoon_icon_item_wifi_hotspot_info:
                        presenter.showWifiInfoDialog();
                        break;
                    case R.mipmap.synmoon_icon_item_ar:
                        presenter.ar(ActivitySettings.this);
                        break;
                    case R.mipmap.synmoon_icon_item_adas_sound_type://adas声音播报模式
                        presenter.showChoiseSoundModel();
                        break;
                    case R.mipmap.synmoon_icon_item_adas_default_sound://adas默认声音播报设置
                        presenter.showChoiseAdasDefaultSound();
                        break;
                    case R.mipmap.synmoon_icon_item_durtion:
                        LogUtils.d("录像时长 ActivitySetting onClick() synmoon_icon_item_durtion");
                        presenter.showChoiseVideoDuration();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public boolean onChecked(SetItem item, boolean isChecked) {

                // Every case returns true except the frequency toggle, whose result comes from
                // presenter.soundRecord and is returned to the caller.
                boolean result = true;
                // Each toggle case passes the negation of isChecked to its presenter call, for
                // example isChecked true gives mirror(false); icons with no case change nothing
                // but still refresh the grid below.
                switch (item.getIcon()) {

                    case R.mipmap.edog_backplay:
                        Log.e("activitySetting", "edog" + isChecked);
                        presenter.setEdogBackplay(!isChecked);
                        break;
                    case R.mipmap.adas_backplay:
                        Log.e("activitySetting", "adas " + isChecked);
                        presenter.setAdasBackplay(!isChecked);
                        break;
                    case R.mipmap.synmoon_icon_item_wifi_hotspot_toggle:
                        presenter.wifiHotSpot(!isChecked);
                        break;
                    case R.mipmap.synmoon_icon_item_mirror:
                        presenter.mirror(!isChecked);
                        break;
                    case R.mipmap.synmoon_icon_item_overturn:
                        LogUtils.d("翻转 ActivitySetting onChecked() synmoon_icon_item_overturn");
                        presenter.flipOver(!isChecked);
                        break;
                    case R.mipmap.synmoon_icon_item__enhance:
                        presenter.imageEnhance(!isChecked);
                        break;
                    case R.mipmap.synmoon_icon_item_frequency:
                        result = presenter.soundRecord(!isChecked);
                        break;
                    case R.mipmap.synmoon_icon_item_edog://电子狗开关
                        // The e-dog toggle sets no state here; it shows the loading dialog and
                        // calls edogSwitchCheck, and edogResult is the method that closes the
                        // dialog and sets this row's checked state from the outcome.
                        ActivitySettings.this.showLoadingDialog();
                        presenter.edogSwitchCheck();
                        break;
                }

                // Runs after every toggle, so the presenter re-reads values into the list and the
                // grid redraws even when the icon matched no case.
                presenter.resrefhData(list);
                adapter.notifyDataSetChanged();
                return result;
            }


        };


        // Each toast is posted through runOnUiThread so it runs on the main thread whatever thread
        // calls back; the no-version and failure toasts appear only for manual checks, while the
        // in-progress toast shows for both.
        App.setOnUpgradeListener(new UpgradeStateListener() {

            @Override
            public void onUpgrading(boolean isManual) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLongToast(getApplicationContext(), getString(R.string.check_upgrade_ing));
                    }
                });
            }

            @Override
            public void onUpgradeNoVersion(boolean isManual) {
                if (!isManual) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLongToast(getApplicationContext(), getString(R.string.no_update));
                    }
                });

            }

            @Override
            public void onUpgradeSuccess(boolean isManual) {
            }

            @Override
            public void onUpgradeFailed(boolean isManual) {
                LogUtils.d("", "onUpgradeFailed");
                if (!isManual) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLongToast(getApplicationContext(), getString(R.string.network_error));
                    }
                });

            }

            @Override
            public void onDownloadCompleted(boolean b) {

            }
        });

        UpgradeManager.getInstance().setOnAppProgressChangeListener(new FileDownloadInterface() {
            @Override
            public void progress(float upgradeProgress, long fileLength, long downLength) {
                // The float percent is truncated, so 57.8 becomes 57; each report shows the
                // loading dialog, requests a 30000 ms close timeout, sets the message to the bare
                // number, and an exact 100 closes it.
                int progress = (int) upgradeProgress;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivitySettings.this.showLoadingDialog();
                        ActivitySettings.this.timeOutCloseLoadingDialog(30 * 1000);
                        ActivitySettings.this.setLoadingMessage(progress + "");
                        if (progress == 100) {
                            ActivitySettings.this.dismisLoadingDialog();
                        }
                    }
                });

            }

            @Override
            public void complete(final String path) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivitySettings.this.dismisLoadingDialog();
                    }
                });
                // showToast posts its own work to the main thread, so calling it here from
                // whichever thread runs complete is allowed.
                ActivitySettings.this.showToast(ActivitySettings.this.getString(R.string.download_completed));
            }

            @Override
            public void fail(final int code, final String desc) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivitySettings.this.dismisLoadingDialog();
                    }
                });
                ActivitySettings.this.showToast(desc);
            }

            // When a version is reported, the loading dialog is closed and the details are passed
            // back to UpgradeManager.update on the main thread.
            @Override
            public void update(final int version_code, final String app_url, final String app_desc, final String app_version_name, final int file_size) {
                ActivitySettings.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ActivitySettings.this.dismisLoadingDialog();
                        Log.d("devlog", " app_desc " + app_desc);
                        UpgradeManager.getInstance().update(version_code, app_url, app_desc, app_version_name, file_size);
                    }
                });
            }
        });

        // Device firmware listener; its progress, complete and fail callbacks move the shared
        // DevUpgradeDialog through download, device reset and result stages.
        UpgradeManager.getInstance().setOnDevProgressChangeListener(new FileDownloadInterface() {
            @Override
            public void progress(float progresss, long fileLength, long downLength) {
                int upgradeProgress = (int) progresss;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each report hides OK, shows the progress view and text ending in the
                        // percent, so 42.9 gives 42%, re-shows the dialog and requests a 61000 ms
                        // timeout whose action swaps in the download time-out text with OK visible
                        // again.
                        dialog.hideBtnOk();
                        dialog.showProgress();
                        dialog.setContent(getString(R.string.dev_file_download_progress) + " " + upgradeProgress + "%");
                        dialog.show();
                        dialog.timeOutHide(61 * 1000, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.showBtnOk();
                                dialog.hideProgress();
                                dialog.setContent(getString(R.string.dev_download_time_out));
                                dialog.show();
                            }
                        });
                    }
                });

            }

            @Override
            public void complete(String path) {
                // Marked before the UI work is posted, so a preview-init success arriving after
                // this point already counts as upgrade success in OnInitPreview.
                isUpgradeing = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The in-progress flag is also saved in preferences; showDevUpgradeSucess
                        // and fail both set it back to false.
                        SharedPreferencesUtil.setDevUpgrade(getApplicationContext(), true);
                        dialog.setContent(getString(R.string.dev_reset_content));
                        dialog.show();
                        // After 20000 ms the timeout action checks the camera: if UvcCamera
                        // reports init done it shows success, otherwise it shows the time-out text
                        // with OK.
                        dialog.timeOutHide(20 * 1000, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (UvcCamera.getInstance().isInit()) {
                                    showDevUpgradeSucess();
                                } else {
                                    dialog.setContent(getString(R.string.time_out));
                                    dialog.showBtnOk();
                                }
                            }
                        });
                    }
                });

            }

            @Override
            public void fail(int code, String desc) {
                // A failure clears both the in-memory and saved upgrade flags, so a later preview
                // init is not treated as upgrade success, then shows the failure text with OK and
                // without progress.
                isUpgradeing = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferencesUtil.setDevUpgrade(getApplicationContext(), false);
                        dismisLoadingDialog();
                        dialog.setContent(desc);
                        dialog.hideProgress();
                        dialog.showBtnOk();
                        dialog.show();
                    }
                });

            }

            @Override
            public void update(final int version_code, final String app_url, final String app_desc, final String app_version_name, final int file_size) {
                ActivitySettings.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ActivitySettings.this.dismisLoadingDialog();
                        UpgradeManager.getInstance().update(version_code, app_url, app_desc, app_version_name, file_size);
                    }
                });
            }

        });

        // AR data listener: progress only toasts at the start and closes the loading dialog at the
        // end, with no percentage shown.
        UpgradeManager.getInstance().setOnArProgressChangeListener(new FileDownloadInterface() {
            @Override
            public void progress(final float progresss, long fileLength, long downLength) {
                final int p = (int) progresss;
                LogUtils.d("gdarguide", "下载进度 upgradeProgress" + p);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Compares the raw float, so the start toast needs a report of exactly 1
                        // and the close needs exactly 100; a value such as 1.2 or 99.5 triggers
                        // neither.
                        if (progresss == 1) {
                            showToast(getString(R.string.back_downloading));
                        }
                        if (progresss == 100) {
                            ActivitySettings.this.dismisLoadingDialog();
                        }
                    }
                });

            }

            @Override
            public void complete(final String path) {
                LogUtils.d("gdarguide", "下载完成");
                showToast(getString(R.string.download_completed));
            }

            @Override
            public void fail(int code, final String desc) {
                LogUtils.d("gdarguide", "下载失败" + desc);
                ActivitySettings.this.dismisLoadingDialog();
                showToast(desc);
            }

            @Override
            public void update(final int version_code, final String app_url, final String app_desc, final String app_version_name, final int file_size) {
                // Closes the loading dialog and hands the reported version back to
                // UpgradeManager.update, as the app and device listeners do.
                ActivitySettings.this.dismisLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeManager.getInstance().update(version_code, app_url, app_desc, app_version_name, file_size);
                    }
                });
            }
        });


    }


    /**
     * A Handler built with no arguments binds to the constructing thread's looper, which for an
     * activity is the main thread, so handleMessage may touch the adapter.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHAT_RESREFH_VIEW) {
                presenter.resrefhData(list);
                adapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * Sets the value of every row with the adas sound-type icon, then redraws; this and the
     * following icon setters need init to have built list and adapter.
     */
    public void resrefhSoundModel(String value) {
        for (SetItem item : list) {
            if (item.getIcon() == R.mipmap.synmoon_icon_item_adas_sound_type) {
                item.setValue(value);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setSpeedUnitText(String value) {
        for (SetItem item : list) {
            if (item.getIcon() == R.mipmap.icon_item_speed_unit) {
                item.setValue(value);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setAdasDefaultSoundText(String value) {
        for (SetItem item : list) {
            if (item.getIcon() == R.mipmap.synmoon_icon_item_adas_default_sound) {
                item.setValue(value);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setVideoDurationText(String value) {
        for (SetItem item : list) {
            if (item.getIcon() == R.mipmap.synmoon_icon_item_durtion) {
                item.setValue(value);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps a presenter TYPE constant to its row icon and sets only the first matching row, unlike
     * the setters above that update every match; the null check skips notifying when the adapter
     * is not yet built.
     */
    public void setParamText(String value, int type) {
        // -1 is not a valid resource id, so a type outside 0 to 4 updates nothing.
        int icon = -1;
        switch (type) {

            case SettingPresenter.TYPE_LOW_FPS_REC:
                icon = R.mipmap.synmoon_icon_item_low_fps_rec;//低帧率录像
                break;
            case SettingPresenter.TYPE_LOW_V_PRO:
                icon = R.mipmap.synmoon_icon_item_low_voltage_protection;
                break;

            case SettingPresenter.TYPE_VOLUME:
                icon = R.mipmap.synmoon_icon_item_volume;
                break;
            case SettingPresenter.TYPE_GSENSOR:
                icon = R.mipmap.synmoon_icon_item_gsensor;
                break;
            case SettingPresenter.TYPE_PARK_MONITOR:
                icon = R.mipmap.synmoon_icon_item_park_monitor;
                break;
        }

        for (SetItem item : list) {
            if (item.getIcon() == icon) {
                item.setValue(value);
                break;
            }
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setSuoshiluyingText(String value) {
        for (SetItem item : list) {
            if (item.getIcon() == R.mipmap.synmoon_icon_item_ssly) {
                item.setValue(value);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * These ISettingView methods each post to the main thread, so the presenter may call them from
     * any thread.
     */
    @Override
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivitySettings.this.showLoadingDialog();
            }
        });
    }

    @Override
    public void closeLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivitySettings.this.dismisLoadingDialog();
            }
        });
    }

    @Override
    public void timerCloseLoading(final long timer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivitySettings.this.timeOutCloseLoadingDialog(timer);
            }
        });
    }

    @Override
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showLongToast(ActivitySettings.this.getApplicationContext(), msg);

            }
        });
    }

    /**
     * Called on every camera state change through stateChange; it does nothing until the state has
     * a frame, then saves the preview model under preview_model, and when isSupperWifi is true
     * enables commands unless the wifi state equals WIFI_STATE_PLAY_BACK.
     */
    @Override
    public void resrefhView() {
        CameraStateBean currentState = CmdManager.getInstance().getCurrentState();
        if (currentState.getStateFrame() == null) return;
        SharedPreferencesUtil.saveData(this, "preview_model", currentState.getPreviewModel());
        if (CmdManager.getInstance().isSupperWifi()) {
            int wifiState = currentState.getWifiState();
            CmdManager.getInstance().setEnableCmd(wifiState != Cmd_Const.WIFI_STATE_PLAY_BACK);
        }
    }

    @Override
    public void onDeviceAttached(UsbDevice device) {

    }

    @Override
    public void onDeviceDetached(UsbDevice device) {

    }

    @Override
    public void onInit(boolean success, int errorCode, String msg) {

    }

    /**
     * Linear search by icon id that returns the first matching row, or null when no row uses that
     * icon.
     */
    private SetItem getItem(int icon) {
        for (SetItem item : list) {
            if (item.getIcon() == icon) {
                return item;
            }
        }
        return null;
    }

    /**
     * Outcome of the e-dog toggle: closes loading, toasts a non-null failure message, stores the
     * success flag as the saved toggle, then on the main thread sets the row's checked state to
     * match and redraws. The list must hold the e-dog row when this is called.
     */
    @Override
    public void edogResult(final boolean isSuccess, final String msg) {
        closeLoading();
        if (!isSuccess && msg != null) {
            showToast(msg);
        }
        SharedPreferencesUtil.setEdogSettingBtnToggle(mContext, isSuccess);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getItem(R.mipmap.synmoon_icon_item_edog).setChecked(isSuccess);
                presenter.resrefhData(list);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Only the first result is checked: a grant toasts the request code and, for
     * REQUEST_CODE_EDOG, starts the service; an empty result array is treated as a rejection.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showToast(this, getString(R.string.request_granted) + " " + requestCode);
            switch (requestCode) {
                case REQUEST_CODE_EDOG:
                    App.getInstance().startTuzhiService();
            }
        } else {
            ToastUtils.showToast(this, getString(R.string.request_rejected));
        }
    }

    /**
     * Ends the upgrade in memory and in preferences and shows the success text with OK and without
     * progress; it is called from the 20 s timeout check and from OnInitPreview.
     */
    private void showDevUpgradeSucess() {
        isUpgradeing = false;
        SharedPreferencesUtil.setDevUpgrade(getApplicationContext(), false);
        dialog.setContent(getString(R.string.dev_upgrade_success));
        dialog.showBtnOk();
        dialog.hideProgress();
        dialog.show();
    }

    /**
     * Only matters while isUpgradeing is true; a success on an activity that is not finishing then
     * shows the upgrade success dialog on the main thread, while a failure is only logged.
     */
    @Override
    public void OnInitPreview(boolean success, int errorCode, String msg) {
        LogUtils.d("setting " + success + " errorCode " + errorCode + " msg" + msg);
        if (!isUpgradeing) {
            LogUtils.d("不在升级，退出 isUpgradeing " + isUpgradeing);
            return;
        }
        if (success) {
            if (isFinishing()) {
                return;
            }
            LogUtils.d("设置成不在升级");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDevUpgradeSucess();
                }
            });
        }
    }

    @Override
    public void stateChange() {
        resrefhView();
    }
}
