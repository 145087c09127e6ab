/*
 * Shows a diagnostics screen and a set of buttons that flip stored settings. initView binds the
 * widgets and hides two of them, init writes each button's label from SharedPreferencesUtil, and
 * initListener wires the toggles. initData gathers device, camera, version, display and
 * supported-device details into one text block. Most toggles read a stored value, write the other
 * value back and relabel their button. The USB protocol toggle then closes the app's activities
 * and broadcasts a kill request. The log toggle treats the presence of today's log file as its
 * on/off state and shares that state with LogUtils through a static flag.
 */
package com.telrilia.camera.view.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.autonavi.amapauto.gdarcameraservice.utils.FileUtils;
import com.telrilia.camera.App;
import com.telrilia.camera.Config;
import com.telrilia.camera.R;
import com.telrilia.camera.base.BaseActivity;
import com.telrilia.camera.bean.DevFileName;
import com.telrilia.camera.iface.DevInfo;
import com.telrilia.camera.manager.ActivityManager;
import com.telrilia.camera.manager.AdasSoundManager;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.DevFileNameManager;
import com.telrilia.camera.manager.SoundManager;
import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.util.LogUtils;
import com.telrilia.camera.utils.GlobalData;
import com.telrilia.camera.utils.SharedPreferencesUtil;
import com.telrilia.camera.utils.ToastUtils;
import com.telrilia.camera.view.customview.DevUpgradeDialog;
import com.telrilia.camera.view.h264.Utils;
import com.lorvivan.cameramjpeg.UvcCamera;

import java.io.File;
import java.util.HashMap;

public class DebugActivity extends BaseActivity {


    String TAG = "DebugActivity";

    TextView debugInfo;
    Button toggleUsbProtocol;


    Button btnLogToggle;

    Button btnGoLog;

    Button btnExit;

    Button btnAutoOpen;


    /**
     * Filled once per initData call and then copied into debugInfo.
     */
    StringBuffer info;

    /**
     * Created lazily by showReportDialog and reused after that.
     */
    private DevUpgradeDialog dialog;

    Button btnUpgradeAppChannel;
    Button testBtn;

    /**
     * Created on the first tap of the test button and released in onDestroy.
     */
    private TextToSpeech tts;

    long lastSendRePortTime = -1L;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // tts exists only after the test button has been tapped, so it can still be null here;
        // shutdown releases the speech engine's resources.
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Evaluated once, when the activity object is constructed, so all three log paths carry that
     * day's date from the "yyyy-MM-dd" pattern. If the screen stays open past midnight, the toggle
     * still checks and creates the earlier day's files.
     */
    String currentTime = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
    String logPath = App.LOG_PATH + "log" + currentTime + ".txt";

    String logPathGaoDe = App.LOG_PATH + "logGaoDe" + currentTime + ".txt";

    String logPathInit = App.LOG_PATH + "initLog" + currentTime + ".txt";


    @Override
    protected void init() {
        // Uses buttons bound in initView, so initView must have run first. The label shows on only
        // when logPath exists, whatever the state of the other two files.
        btnLogToggle.setText(getString(R.string.current_log) + (logFileIsExists() ? getString(R.string.on) : getString(R.string.off)));

        boolean isOnAutoOpen = SharedPreferencesUtil.isAutoOpen(getApplicationContext());
        btnAutoOpen.setText(getString(R.string.auto_open) + (isOnAutoOpen ? getString(R.string.on) : getString(R.string.off)));
        // initProtocolValue appends to the label text taken from the layout, so it must run only
        // once per view or the suffix is added twice.
        initProtocolValue();


        int channel = SharedPreferencesUtil.getAppUpgradeChannel(getApplicationContext());

        btnUpgradeAppChannel.setText(getString(R.string.upgrade_app_channel) + channel);

        int soundModel = SharedPreferencesUtil.getSoundModel(getApplicationContext());
        // A stored value of 1 shows SOUND_POOL; any other value shows MEDIA_PLAYER.
        btnGoLog.setText(getString(R.string.current_sound_model) + (soundModel == 1 ? "SOUND_POOL" : "MEDIA_PLAYER"));

    }

    @Override
    protected void initView() {

        debugInfo = (TextView) findViewById(R.id.debugInfo);

        toggleUsbProtocol = (Button) findViewById(R.id.toggleUsbProtocol);

        btnLogToggle = (Button) findViewById(R.id.logToggle);
        btnGoLog = (Button) findViewById(R.id.logGo);
        // btnGoLog and btnExit start hidden, so their listeners only fire if something makes them
        // visible again.
        btnGoLog.setVisibility(View.GONE);
        btnExit = (Button) findViewById(R.id.exit);

        btnExit.setVisibility(View.GONE);

        btnAutoOpen = (Button) findViewById(R.id.autoOpen);

        btnUpgradeAppChannel = (Button) findViewById(R.id.upgradeAppChannel);

        testBtn = (Button) findViewById(R.id.testBtn);

    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_debug;
    }

    @Override
    protected void initListener() {

        toggleUsbProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int currentProtocol = SharedPreferencesUtil.getUsbProtocol(getApplicationContext());

                String toggleUsbProtocolTextBase = getString(R.string.btn_toggle_usb_protocol);

                // A stored 100 switches to 200 and the label shows 2; any other stored value,
                // including 200, resets to 100 and shows 1.
                if (currentProtocol == 100) {
                    SharedPreferencesUtil.setUsbProtocol(getApplicationContext(), 200);
                    toggleUsbProtocol.setText(toggleUsbProtocolTextBase + " " + 2);

                } else {
                    SharedPreferencesUtil.setUsbProtocol(getApplicationContext(), 100);
                    toggleUsbProtocol.setText(toggleUsbProtocolTextBase + " " + 1);
                }

                // Releases the UVC camera, closes every activity tracked by ActivityManager and
                // finishes this screen before the delayed broadcast below is sent.
                UvcCamera.getInstance().releaseUvccamera();
                ActivityManager.getActivityManager().removeAll();
                DebugActivity.this.finish();

                // A background thread waits one second after the teardown above and then
                // broadcasts "android.action.kill.process". FLAG_INCLUDE_STOPPED_PACKAGES lets
                // receivers in stopped packages get it too. An interrupted sleep is only logged,
                // and the broadcast still goes out.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Intent sendIntent = new Intent();
                        sendIntent.setAction("android.action.kill.process");
                        sendIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        sendBroadcast(sendIntent);
                    }
                }).start();
            }
        });


        btnLogToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String result;
                try {
                    // On/off is decided by logPath alone. When it exists, this tap turns logging
                    // off by deleting all three of today's files; otherwise it creates them.
                    boolean logFileIsExists = logFileIsExists();
                    if (logFileIsExists) {
                        Log.d(TAG, "文件已存在 " + logPath);

                        // Only the main file's delete result counts; the results for the other two
                        // files are ignored. If the delete fails, the label stays on and
                        // LogUtils.isWirteInitLog stays true.
                        boolean deleted = new File(logPath).delete();

                        new File(logPathGaoDe).delete();
                        new File(logPathInit).delete();


                        if (!deleted) {
                            ToastUtils.showLongToast(getApplicationContext(), "关闭失败");
                        }

                        Log.d(TAG, deleted ? "关闭成功" : "关闭失败");

                        btnLogToggle.setText(deleted ? getString(R.string.current_log) + getString(R.string.off) : getString(R.string.current_log) + getString(R.string.on));

                        LogUtils.isWirteInitLog = !deleted;
                        // Returns early so the create path below does not run after a delete.
                        return;
                    }

                    Log.d(TAG, "文件不存在 " + logPath);

                    Log.d(TAG, "文件不存在 " + logPathGaoDe);

                    // Only the first call's returned string is checked, and the code treats an
                    // empty or null result as failure.
                    result = FileUtils.createMkdirsAndFiles(App.LOG_PATH, "log" + currentTime + ".txt", false);
                    FileUtils.createMkdirsAndFiles(App.LOG_PATH, "logGaoDe" + currentTime + ".txt", false);
                    FileUtils.createMkdirsAndFiles(App.LOG_PATH, "initLog" + currentTime + ".txt", false);

                } catch (Exception e) {

                    // Any exception in either branch shows a toast and leaves both the label and
                    // LogUtils.isWirteInitLog unchanged.
                    Log.d(TAG, "操作异常 " + e.getMessage());
                    ToastUtils.showLongToast(getApplicationContext(), "oper Exception " + e.getMessage());
                    return;
                }


                Log.d(TAG, "创建文件 " + App.LOG_PATH + "log" + currentTime + ".txt");

                Log.d(TAG, "创建文件 " + App.LOG_PATH + "logGaoDe" + currentTime + ".txt");

                // On failure the label shows off and logging is disabled, even if the other two
                // files were created.
                if (TextUtils.isEmpty(result)) {
                    Log.d(TAG, "2 ");
                    ToastUtils.showLongToast(getApplicationContext(), "open fail，need create files " + logPath + " " + logPathGaoDe + " " + logPathInit);

                    btnLogToggle.setText(getString(R.string.current_log) + getString(R.string.off));

                    LogUtils.isWirteInitLog = false;

                } else {
                    Log.d(TAG, "创建成功 " + result);
                    LogUtils.isWirteInitLog = true;
                    btnLogToggle.setText(getString(R.string.current_log) + getString(R.string.on));
                }
            }
        });

        btnGoLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdasSoundManager.getInstance().playSound(getApplicationContext(), R.raw.warning_lane);
            }
        });

        btnGoLog.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                int soundModel = SharedPreferencesUtil.getSoundModel(getApplicationContext());
                // Flips the value: 1 becomes 0, and any other value becomes 1. The new value is
                // both persisted and pushed to the running SoundManager instance.
                soundModel = soundModel == 1 ? 0 : 1;
                SharedPreferencesUtil.setSoundModel(getApplicationContext(), soundModel);
                SoundManager.getInstance().setSoundModel(soundModel);
                btnGoLog.setText("当前声音模式 " + (soundModel == 1 ? "SOUND_POOL" : "MEDIA_PLAYER"));
                // Returning false leaves the long press unconsumed, so the click listener can also
                // run on release and play the warning sound.
                return false;
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        btnAutoOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inverts the stored auto-open flag. GuideActivity reads the same flag to decide
                // whether to forward to MainActivity.
                boolean autoOpen = SharedPreferencesUtil.isAutoOpen(getApplicationContext());

                SharedPreferencesUtil.setAutoOpen(getApplicationContext(), !autoOpen);

                btnAutoOpen.setText(getString(R.string.auto_open) + (!autoOpen ? "yes" : "no"));

            }
        });

        btnUpgradeAppChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int channel = SharedPreferencesUtil.getAppUpgradeChannel(getApplicationContext());
                // Channel 1 becomes 2; any other stored value becomes 1.
                if (channel == 1) {
                    channel = 2;
                } else {
                    channel = 1;
                }
                SharedPreferencesUtil.setAppUpgradeChannel(getApplicationContext(), channel);

                btnUpgradeAppChannel.setText(getString(R.string.upgrade_app_channel) + channel);
            }
        });

        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //测试tts

                if (tts == null) {
                    // Built with the application context on the first tap only. The engine starts
                    // asynchronously and reports back through onInit.
                    tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

                        @Override
                        public void onInit(int status) {

                            // Pitch and rate are applied only after a successful start, because
                            // ttsParam calls into the engine.
                            if (status == TextToSpeech.SUCCESS) {
                                ttsParam();
                                // the first tap's speak came before the engine was ready
                                tts.speak(getString(R.string.warn_ldw), TextToSpeech.QUEUE_FLUSH, null);
                            } else {
                                ToastUtils.showLongToast(getApplicationContext(), "No voice engine");
                            }
                        }
                    });

                }

                // On later taps the engine already exists. QUEUE_FLUSH drops any utterance still
                // queued or playing, so repeated taps restart the warning.
                if (tts != null) {
                    tts.speak(getString(R.string.warn_ldw), TextToSpeech.QUEUE_FLUSH, null);

                }
            }
        });
    }

    /**
     * Touches tts directly, so it is called only from onInit after SUCCESS.
     */
    private void ttsParam() {
        tts.setPitch(1.4f);//设置音调，值越大声音越尖（女声），值越小则变成男声,1.0是常规
        tts.setSpeechRate(1.2f);//设置语速
    }

    /**
     * Builds on the layout's label text: a stored 100 appends " 1" and anything else appends " 2".
     * The click handler instead rebuilds the label from the base string, so the two labels agree.
     */
    private void initProtocolValue() {
        int currentProtocol = SharedPreferencesUtil.getUsbProtocol(getApplicationContext());
        String text = toggleUsbProtocol.getText().toString();
        if (currentProtocol == 100) {
            toggleUsbProtocol.setText(text + " " + 1);
        } else {
            toggleUsbProtocol.setText(text + " " + 2);
        }
    }

    /**
     * Only the main log file is tested; the other two log files are not checked.
     */
    private boolean logFileIsExists() {
        return new File(logPath).exists();

    }


    @Override
    protected void initData() {

        info = new StringBuffer();

        String sdk = "android version:" + Build.VERSION.SDK_INT;
        String brand = "brand:" + Build.BRAND;
        String model = "model:" + Build.MODEL;

        String prefd = "pre:" + UvcCamera.getInstance().fd_error;
        String cmdFd = "cmd:" + UvcCamera.getInstance().cmd_fd_error;
        String devVersion = "dev version:" + SharedPreferencesUtil.getLastDevVersion(this);

        // A null DevInfo is shown as "Not obtained".
        DevInfo devInfo = CmdManager.getInstance().getDevVersionInfoAgain();
        String devPkgName = "dev packagename:" + (devInfo == null ? "Not obtained" : devInfo.getVersionName());

        String appVersion = "App version:" + CameraStateUtil.getVersionName(this);
        String gaoDeInfo;
        // When Config.isHideAr() is true, the line is a single space. Otherwise Utils.getAppInfo
        // looks up the named package for its versionCode and versionName, and a not-installed
        // message is shown when it returns null.
        if (!Config.isHideAr()) {
            HashMap<String, Object> gaoDeAppInfo = Utils.getAppInfo(mContext, "com.autonavi.amapauto");
            if (gaoDeAppInfo != null) {
                int versionCode = (int) gaoDeAppInfo.get("versionCode");
                String versionName = (String) gaoDeAppInfo.get("versionName");
                gaoDeInfo = "gao de version:" + versionName + " versioncode:" + versionCode;
            } else {
                gaoDeInfo = "gao de version:Not installed with Gaode engine version";
            }
        } else {
            gaoDeInfo = " ";
        }
        String prepath = "prepath:" + UvcCamera.getInstance().getDevpath();


        String apkPath = null;//apk 文件地址
        String apkSize = null;//apk 文件大小
        // Derives the apk path by replacing the "/fv" or "/df" segment. Example: "prepath:/x/fv"
        // becomes "prepath:/x/fvcardvr.apk", and the prefix is stripped below, leaving
        // "/x/fvcardvr.apk". String.replace changes every occurrence, not just the last.
        if (prepath.contains("/fv")) {
            apkPath = prepath.replace("/fv", "/fvcardvr.apk");

        } else if (prepath.contains("/df")) {
            apkPath = prepath.replace("/df", "/fvcardvr.apk");
        }

        // Logs through com.telrilia.camera.utils.LogUtils, which is a different class from the
        // imported util.LogUtils.
        com.telrilia.camera.utils.LogUtils.d("apkPath " + apkPath);
        if (!TextUtils.isEmpty(apkPath)) {
            // Strips the label prefix so File gets a bare path. apkSize stays null when the file
            // is missing, and its line is then left out of the report.
            apkPath = apkPath.replace("prepath:", "");
            File apkFile = new File(apkPath);
            if (apkFile.exists()) {
                // Integer division truncates, so a 5000-byte file shows as 4 kb (5000 / 1024 = 4).
                apkSize = "apk size:" + apkFile.length() / 1024 + " kb";

            } else {
                com.telrilia.camera.utils.LogUtils.e("apk file does not exist");
            }
        }


        StringBuffer packageBuffer = new StringBuffer();

        packageBuffer.append("Supported devices:");
        // Adds one line per entry from DevFileNameManager; an empty list leaves only the heading.
        for (DevFileName name : DevFileNameManager.getInstance().getDevList()) {
            packageBuffer.append("\npkg:" + name.getPackageName() + " pre:" + name.getPreView() + " cmd :" + name.getCmd());
        }

        //获取分辨率
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // If WINDOW_SERVICE is unavailable, the metrics keep their zero defaults and the screen
        // line shows zeros.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metric);
        }
        String screen = "Screen information: width:" + metric.widthPixels + " height:" + metric.heightPixels + " xdpi " + metric.xdpi + " ydpi " + metric.ydpi + " densityDpi " + metric.densityDpi;


        info.append(sdk + " " + brand + " " + model + "\n");
        info.append(GlobalData.syncTimeLog + "\n");
        // A gpsTime of -1 is treated as no GPS time, so the line is skipped.
        if (GlobalData.gpsTime != -1) {
            info.append("gps time:" + CameraStateUtil.longToString(GlobalData.gpsTime, null) + "\n");
        }
        info.append(prefd + " " + cmdFd + "\n");
        info.append(devVersion + "\n");
        info.append(devPkgName + "\n");
        info.append(appVersion + "\n");
        info.append(gaoDeInfo + "\n");
        info.append(prepath + "\n");
        if (!TextUtils.isEmpty(apkSize)) {
            info.append(apkSize + "\n");
        }
        info.append(packageBuffer.toString() + "\n");
        info.append(screen + "\n");

        // info is a fresh buffer on each initData call, so the displayed text is replaced rather
        // than appended to.
        debugInfo.setText(info.toString());
    }

    public static boolean IS_SUPPER_AR;

    public void sendDiagnosisReportBugly() {
    }


    private void showReportDialog(boolean isSuccess, String msg) {

        String content = isSuccess ? getString(R.string.send_success) : getString(R.string.send_onfail) + " " + msg;

        if (dialog == null) {
            dialog = new DevUpgradeDialog(DebugActivity.this);
        }
        // A call while the dialog is showing dismisses it instead of updating its text.
        if (!dialog.isShowing()) {

            dialog.setContent(content);
            dialog.hideProgress();
            dialog.showBtnOk();
            dialog.show();

        } else {
            dialog.dismiss();
        }
    }


    private void openAssignFolder(String path) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Parses the path as a URI, sets the MIME type to text/csv and wraps the intent in a
        // chooser titled "Open folder".
        intent.setDataAndType(Uri.parse(path), "text/csv");
        startActivity(Intent.createChooser(intent, "Open folder"));
    }

}
