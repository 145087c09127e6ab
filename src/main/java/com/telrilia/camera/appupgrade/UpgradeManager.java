package com.telrilia.camera.appupgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.Formatter;

import androidx.core.content.FileProvider;

import com.telrilia.camera.App;
import com.telrilia.camera.R;
import com.telrilia.camera.http.HttpRequest;
import com.telrilia.camera.iface.DevInfo;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.utils.LogUtils;
import com.telrilia.camera.view.h264.Utils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Checks the maker's server for a newer app, camera firmware or AMap AR app and downloads it with
 * FileOper, one download at a time (currentApkInfo). Each kind reports to its own listener:
 * update(versionCode, url, desc, versionName, fileSize) offers a newer file, then progress,
 * complete or fail follow the download. A downloaded app or AR app is handed to the installer;
 * a firmware file is written to the camera, checked by it, and its upgrade started.
 */
public class UpgradeManager {
    private static final int TYPE_APP = 0;
    private static final int TYPE_DEV = 1;
    private static final int TYPE_AR = 2;
    private static final String[] TYPE_NAMES = {"app", "dev", "ar"};
    private static final String AR_PACKAGE = "com.autonavi.amapauto";
    private static final int WRITE_BLOCK = 16 * 1024;
    private static final int ERROR_BUSY = -2;

    public static DownloadApkBean currentApkInfo = new DownloadApkBean();

    private static UpgradeManager instance;
    private static Context mContext;
    private static String mApkName;

    private final FileDownloadInterface[] listeners = new FileDownloadInterface[3];
    // The kind of the last check that offered a file; update() downloads that kind.
    private int offerType = TYPE_APP;

    public static UpgradeManager getInstance() {
        if (instance == null) {
            instance = new UpgradeManager();
        }
        return instance;
    }

    /**
     * The app context and the file name the app is downloaded to.
     */
    public static void init(Context context, String apkName) {
        mContext = context.getApplicationContext();
        mApkName = apkName;
    }

    public void setOnAppProgressChangeListener(FileDownloadInterface listener) {
        listeners[TYPE_APP] = listener;
    }

    public void setOnDevProgressChangeListener(FileDownloadInterface listener) {
        listeners[TYPE_DEV] = listener;
    }

    public void setOnArProgressChangeListener(FileDownloadInterface listener) {
        listeners[TYPE_AR] = listener;
    }

    public void checkAppUpdate() {
        check(TYPE_APP, installedVersion(mContext.getPackageName()));
    }

    public void checkDevUpdate() {
        DevInfo info = CmdManager.getInstance().getDevVersionInfoAgain();
        if (info == null) {
            fail(listeners[TYPE_DEV], Cmd_Const.CMD_SEND_ERROR, mContext.getString(R.string.undetected_device));
            return;
        }
        check(TYPE_DEV, info.getVersionCode());
    }

    public void checkGDArUpdate() {
        check(TYPE_AR, installedVersion(AR_PACKAGE));
    }

    /** An installed app's version code, 0 when it is not installed. */
    private int installedVersion(String packageName) {
        HashMap<String, Object> info = Utils.getAppInfo(mContext, packageName);
        return info == null ? 0 : (Integer) info.get("versionCode");
    }

    private void check(int type, int versionCode) {
        FileDownloadInterface listener = listeners[type];
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", TYPE_NAMES[type]);
        params.put("version_code", "" + versionCode);
        JSONObject answer;
        try {
            answer = HttpRequest.checkUpgrade(params);
        } catch (IOException e) {
            fail(listener, HttpRequest.ERROR_NO_NETWORK, mContext.getString(R.string.no_network));
            return;
        }
        int code = answer.optInt("code", -1);
        if (code != 0) {
            fail(listener, code, code == 1 ? mContext.getString(R.string.no_update) : answer.optString("msg"));
            return;
        }
        offerType = type;
        if (listener != null) {
            listener.update(answer.optInt("version_code"), answer.optString("url"), answer.optString("desc"),
                    answer.optString("version_name"), answer.optInt("file_size"));
        }
    }

    /**
     * Downloads the file the last check offered.
     */
    public void update(int versionCode, String url, String desc, String versionName, int fileSize) {
        download(offerType, url, fileSize);
    }

    /**
     * Downloads the AR app (the main screen's AR button).
     */
    public void downFile(String url, int fileSize) {
        download(TYPE_AR, url, fileSize);
    }

    private synchronized void download(final int type, String url, int fileSize) {
        if (currentApkInfo.getState() == DownloadApkBean.DOWNLOADING) {
            fail(listeners[type], ERROR_BUSY, toStateString(mContext));
            return;
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (type == TYPE_APP && mApkName != null) {
            name = mApkName;
        }
        final DownloadApkBean info = new DownloadApkBean();
        info.setState(DownloadApkBean.DOWNLOADING);
        info.setApkName(name);
        info.setApkSize(fileSize);
        currentApkInfo = info;
        LogUtils.d("upgrade download " + url);
        // Each report goes to the kind's listener of the moment: the screen that shows now.
        FileOper.download(url, App.ROOT_PATH + "download", name, new FileDownloadInterface() {
            @Override
            public void progress(float progress, long downloadedSize, long apkSize) {
                FileDownloadInterface listener = listeners[type];
                info.setCurrentProgress(progress);
                info.setDownloadedFileSize(downloadedSize);
                info.setApkSize(apkSize);
                if (listener != null) {
                    listener.progress(progress, downloadedSize, apkSize);
                }
            }

            @Override
            public void update(int versionCode, String url, String desc, String versionName, int fileSize) {
            }

            @Override
            public void complete(String path) {
                if (type == TYPE_DEV) {
                    writeToCamera(path, info, listeners[type]);
                    return;
                }
                info.setState(DownloadApkBean.NOT_DOWNLOAD);
                install(path);
                FileDownloadInterface listener = listeners[type];
                if (listener != null) {
                    listener.complete(path);
                }
            }

            @Override
            public void fail(int errorCode, String errorMessage) {
                info.setState(DownloadApkBean.NOT_DOWNLOAD);
                UpgradeManager.this.fail(listeners[type], errorCode, errorMessage == null
                        ? mContext.getString(R.string.download_fail) : errorMessage);
            }
        });
    }

    /**
     * Opens the installer. From Android 7 a file:// Uri may not leave the app (and the installer
     * refuses it), so the file goes through the app's FileProvider with a read grant.
     */
    private void install(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(path));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Writes the firmware file to the camera in 16 KB blocks (skip = the block's index, as reads
     * count them), has the camera check it and starts the upgrade. The camera then restarts with
     * the new version.
     */
    private void writeToCamera(String path, DownloadApkBean info, FileDownloadInterface listener) {
        CmdManager cmd = CmdManager.getInstance();
        int error = 0;
        int text = 0;
        File file = new File(path);
        if (!file.exists()) {
            error = Cmd_Const.DEV_UPGRADE_FILE_NOT_EXISTS;
            text = R.string.dev_upgrade_file_not_exists;
        } else if (!cmd.openWriteFile(file.getName())) {
            error = Cmd_Const.DEV_UPGRADE_FILE_WRITE_ERROR;
            text = R.string.dev_upgrade_write_error;
        } else {
            try {
                FileInputStream in = new FileInputStream(file);
                byte[] buffer = new byte[WRITE_BLOCK];
                int block = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (cmd.writeFileData(n == buffer.length ? buffer : Arrays.copyOf(buffer, n), block) <= 0) {
                        error = Cmd_Const.DEV_UPGRADE_FILE_WRITE_ERROR;
                        text = R.string.dev_upgrade_write_error;
                        break;
                    }
                    block++;
                }
                in.close();
            } catch (IOException e) {
                error = Cmd_Const.DEV_UPGRADE_IO_EXCEPTION;
                text = R.string.dev_upgrade_read_error;
            }
            cmd.closeReadFile();
        }
        if (error == 0) {
            int check = cmd.checkUpgradeFile();
            if (check == Cmd_Const.DEV_FILE_CHECK_NOT_DETECTED_TF) {
                error = Cmd_Const.DEV_UPGRADE_NOT_DETECTED_TF;
                text = R.string.dev_upgrade_no_tf;
            } else if (check != Cmd_Const.DEV_FILE_CHECK_SUCCESS) {
                error = Cmd_Const.DEV_UPGRADE_VERSION_NOT_SUPPER;
                text = R.string.dev_upgrade_file_check_fail;
            } else if (cmd.startUpgrade() <= 0) {
                error = Cmd_Const.DEV_UPGRADE_FILE_WRITE_ERROR;
                text = R.string.dev_upgrade_start_fail;
            }
        }
        info.setState(DownloadApkBean.NOT_DOWNLOAD);
        if (error != 0) {
            fail(listener, error, mContext.getString(text));
        } else if (listener != null) {
            listener.complete(path);
        }
    }

    private void fail(FileDownloadInterface listener, int code, String text) {
        LogUtils.d("upgrade fail " + code + " " + text);
        if (listener != null) {
            listener.fail(code, text);
        }
    }

    public String toStateString(Context context) {
        DownloadApkBean info = currentApkInfo;
        if (info.getState() != DownloadApkBean.DOWNLOADING) {
            return context.getString(R.string.upgrade_state_idle);
        }
        return context.getString(R.string.upgrade_state_downloading, info.getApkName(), (int) info.getCurrentProgress(),
                Formatter.formatFileSize(context, info.getDownloadedFileSize()),
                Formatter.formatFileSize(context, info.getApkSize()));
    }
}
