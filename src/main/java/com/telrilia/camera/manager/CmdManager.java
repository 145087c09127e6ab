/*
 * Sends control and query commands to a camera reached through UvcCamera, and turns the byte
 * replies into strings, ints, FileInfo, DevInfo and ParkMonitorTimeBean values. The public methods
 * build a request or reply buffer and go through the six-argument sendCommand, which gives -1
 * while enableCmd is false. isSuccess then counts only a positive return as success. A single
 * shared instance holds the state these calls share: the last CameraStateBean, the cached firmware
 * string and DevInfo, and the time-sync record. Feature checks such as isSupperWifi,
 * compareDevVersion and pkgIsContain read the cached versions and query the device the first time
 * they are needed. File listing goes from getFiles to getFileCount and then to the batched
 * getFileName, which reads up to 512 names of 64 bytes per request.
 */
package com.telrilia.camera.manager;

import android.text.TextUtils;
import android.util.Log;

import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.bean.DataPaket;
import com.telrilia.camera.bean.FileInfo;
import com.telrilia.camera.bean.ParkMonitorTimeBean;
import com.telrilia.camera.iface.DevInfo;
import com.telrilia.camera.iface.ICameraStateChange;
import com.telrilia.camera.iface.IProgressBack;
import com.telrilia.camera.iface.IProgressFileList;
import com.telrilia.camera.iface.ISmallVideoBack;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.util.LogUtils;
import com.lorvivan.cameramjpeg.UvcCamera;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Callers share one instance through getInstance. Only syncTime is synchronized, so the other
 * fields here are read and written without locking.
 */
public class CmdManager {
    /**
     * These type codes go in the type argument of the file count, name, play and delete commands.
     * getVideoFront, getVideoAfter, getVideoLock and getPhoto pass them to getFiles.
     */
    public static final int VIDEO_TYPE_DCIM = 0; //可回看文件
    public static final int VIDEO_TYPE_LOCK = 1; //锁定
    public static final int VIDEO_TYPE_JPEG = 3;//图片

    /**
     * Null until getCurrentState or setCurrentState runs. While it is null, the methods that check
     * it return false without sending anything. Calling getCurrentState even once creates an empty
     * bean, and after that those guards no longer block.
     */
    private CameraStateBean cameraState;
    private static CmdManager _instance;
    /**
     * Holds the outcome of the last syncTime that got past its throttle and year checks.
     */
    private boolean isSyncTimeSuccess = false;
    /**
     * Changes only when a sync succeeds, so a failed sync leaves the 10-second throttle open and
     * the next call tries again at once.
     */
    private long lastSyncTime = 0;
    /**
     * When false, the six-argument sendCommand returns -1, and every command method here reports
     * failure without reaching the device.
     */
    private boolean enableCmd = true;

    /**
     * Creates the instance lazily, with no locking.
     */
    public static CmdManager getInstance() {
        if (_instance == null) {
            _instance = new CmdManager();
        }
        return _instance;
    }

    public boolean isEnableCmd() {
        return enableCmd;
    }

    public void setEnableCmd(boolean isEnableCmd) {
        this.enableCmd = isEnableCmd;
    }

    /**
     * Firmware string cached by getDeviceVersionAgain. It stays null until a read succeeds, so
     * getDeviceVersion asks the device again on each call until then.
     */
    private String devVersion = null;
    /**
     * Creates an empty bean when none is set, so this never returns null.
     */
    public CameraStateBean getCurrentState() {
        if (cameraState == null) {
            cameraState = new CameraStateBean();
        }
        return cameraState;
    }

    public void setCurrentState(CameraStateBean cameraState) {
        this.cameraState = cameraState;
    }

    public boolean getIsSyncTimeSuccess() {
        return this.isSyncTimeSuccess;
    }

    /**
     * Sends parameter 1 to open the hotspot and 0 to close it.
     */
    public boolean wifiHotSpotSwitch(boolean open) {
        if (cameraState == null) {
            return false;
        }
        return isSuccess(sendCommand(0x42, 0xC0, open ? 1 : 0, 0, 2, new byte[1]));
    }

    /**
     * The 96-byte reply holds the name in its first 32 bytes and the password in the next 64. trim
     * removes the zero padding because it strips every character up to a space. Returns null when
     * the command fails. Unlike the toggles, this method does not check cameraState.
     */
    public String[] getWiFiNameAndPwd() {
        byte[] b = new byte[96];
        if (isSuccess(sendCommand(0x42, 0xC1, 0, 0, 96, b))) {
            byte[] byName = new byte[32];
            byte[] bypwd = new byte[64];
            System.arraycopy(b, 0, byName, 0, 32);
            System.arraycopy(b, 32, bypwd, 0, 64);
            return new String[]{new String(byName).trim(), new String(bypwd).trim()};
        }
        return null;
    }

    /**
     * Passes the current mute flag on as isRec. A muted camera therefore gets parameter 0 from
     * recSound, and an unmuted one gets 1.
     */
    public boolean recSoundToggle() {
        if (cameraState == null) {
            return false;
        }
        return recSound(cameraState.isCam_mute_state());
    }

    public boolean recSound(boolean isRec) {
        if (cameraState == null) {
            return false;
        }
        // The flag is inverted on the wire: true sends 0 and false sends 1. flipOver and mirror do
        // the same.
        return isSuccess(sendCommand(0x42, 0x17, isRec ? 0 : 1, 0, 1, new byte[1]));
    }

    public boolean flipOver(boolean isFlip) {
        if (cameraState == null) {
            return false;
        }
        return isSuccess(sendCommand(0x42, 0x45, isFlip ? 0 : 1, 0, 1, new byte[1]));
    }

    public boolean mirror(boolean isMirror) {
        if (cameraState == null) {
            return false;
        }
        return isSuccess(sendCommand(0x42, 0x46, isMirror ? 0 : 1, 0, 1, new byte[1]));
    }

    public boolean recToggle() {
        if (cameraState == null) {
            return false;
        }
        // Stops while recording and starts otherwise, so it relies on cameraState being current.
        return isSuccess(sendCommand(0x42, cameraState.isCam_rec_state() ? Cmd_Const.STOP_RECORD : Cmd_Const.START_RECORD, 0, 0, 1, new byte[1]));
    }

    /**
     * Sends the caller's value as the command code itself, for example START_RECORD or
     * STOP_RECORD. There is no cameraState check.
     */
    public boolean recToggle(int cmd) {
        return isSuccess(sendCommand(0x42, cmd, 0, 0, 1, new byte[1]));
    }

    /**
     * The LED value goes through as the first parameter, unchecked.
     */
    public boolean setLedStatus(int sub) {
        return isSuccess(sendCommand(0x42, 0x37, sub, 0, 1, new byte[1]));
    }

    /**
     * Sends LOCK_STATE_OFF when the cached state says the camera is locked, and LOCK_STATE_ON
     * otherwise.
     */
    public boolean lockToggle() {
        if (cameraState == null) {
            return false;
        }
        return isSuccess(sendCommand(0x42, 0x48, cameraState.isCam_lock_state() ? Cmd_Const.LOCK_STATE_OFF : Cmd_Const.LOCK_STATE_ON, 0, 1, new byte[1]));
    }

    /**
     * Always locks, whatever the current lock state.
     */
    public boolean lock_playback() {
        if (cameraState == null) {
            return false;
        }
        return isSuccess(sendCommand(0x42, 0x48, Cmd_Const.LOCK_STATE_ON, 0, 1, new byte[1]));
    }

    /**
     * A true mode state sends CAMERA_MODEL_NORMAL. goPlayBackModel reads that same true flag as
     * meaning playback is already active.
     */
    public boolean modelToggle() {
        if (cameraState == null) {
            return false;
        }
        return isSuccess(sendCommand(0x42, 0x01, cameraState.isCam_mode_state() ? Cmd_Const.CAMERA_MODEL_NORMAL : Cmd_Const.CAMERA_MODEL_PLAYBACK, 0, 1, new byte[1]));
    }

    /**
     * Sets the mode directly with no cameraState check. goPlayBackModel uses this to force
     * playback.
     */
    public boolean modelToggle(int cmd) {
        return isSuccess(sendCommand(0x42, 0x01, cmd, 0, 1, new byte[1]));
    }

    public boolean previewModelToggle(int cmd) {
        return isSuccess(sendCommand(0x42, 0xA1, cmd, 0, 1, new byte[1]));
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Throttled to one successful sync per 10 seconds. For example, a call 4000 ms after the last
     * success returns false without sending. Being synchronized, two threads cannot both pass the
     * throttle before lastSyncTime moves.
     */
    public synchronized boolean syncTime() {
        long now = System.currentTimeMillis();
        if (now - lastSyncTime < 10 * 1000) {
            return false;
        }
        Calendar cal = Calendar.getInstance();// 获得当前时间
        cal.setTimeInMillis(System.currentTimeMillis());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // Packs year, month, day, hour, minute and second in that order, each as two little-endian
        // bytes. Month 11 becomes {0x0B, 0x00}, so the payload is 12 bytes.
        byte[] t = new byte[]{(byte) (year & 0xFF), (byte) ((year >> 8) & 0xFF), (byte) (month & 0xFF), (byte) ((month >> 8) & 0xFF), (byte) (day & 0xFF), (byte) ((day >> 8) & 0xFF), (byte) (hour & 0xFF), (byte) ((hour >> 8) & 0xFF), (byte) (minute & 0xFF), (byte) ((minute >> 8) & 0xFF), (byte) (second & 0xFF), (byte) ((second >> 8) & 0xFF)};
        // A phone clock that reads before 2018 is refused before any command is sent, and
        // isSyncTimeSuccess keeps its old value.
        if(year<2018){
            return false;
        }
        int rst = sendCommand(0x42, 0x1C, 0, 0, 12, t);
        Log.d("dvrcmd", "同步时间! " + rst);
        boolean isSuccess = isSuccess(rst);
        isSyncTimeSuccess = isSuccess;
        if (isSuccess) {
            lastSyncTime = now;
        }
        return isSuccess;
    }

    /**
     * Decodes the 4-byte reply little-endian. The masks remove the sign extension of each shifted
     * byte, so {0x2C, 0x01, 0x00, 0x00} gives 300. index goes in the second parameter;
     * getVideoFront passes 0 and getVideoAfter passes 1. Returns -1 on failure.
     */
    public int getFileCount(int type, int index) {
        byte[] fileCount = new byte[4];
        if (isSuccess(sendCommand(0xC2, 0x05, type, index, 4, fileCount))) {
            return (fileCount[0] & 0xFF) + ((fileCount[1] << 8) & 0xFFFF) + ((fileCount[2] << 16) & 0xFFFFFF) + ((fileCount[3] << 24) & 0xFFFFFFFF);
        }
        return -1;
    }

    //SD卡里面的文件个数
    public int getFileCount(int type) {
        // Same decoding as the two-argument overload, with index fixed at 0.
        byte[] fileCount = new byte[4];
        if (isSuccess(sendCommand(0xC2, 0x05, type, 0x0, 4, fileCount))) {
            return (fileCount[0] & 0xFF) + ((fileCount[1] << 8) & 0xFFFF) + ((fileCount[2] << 16) & 0xFFFFFF) + ((fileCount[3] << 24) & 0xFFFFFFFF);
        }
        return -1;
    }

    /**
     * Reads one 64-byte name slot at index. The batched overload below uses the same command with
     * a size of count × 64.
     */
    public String getFileName(int type, int index) {
        byte[] filename = new byte[64];
        if (isSuccess(sendCommand(0xC2, 0x06, type, index, 64, filename))) {
            return new String(filename).trim();
        }
        return null;
    }

    /**
     * Checks the raw result for > 0 directly. The 16 bytes are four little-endian ints in order:
     * resolution, frame rate, duration and size. Each is copied through the same 4-byte scratch
     * array r.
     */
    public FileInfo getFileInfo(int type, int index) {
        byte[] fileInfo = new byte[16];
        if (sendCommand(0xC2, 0x07, type, index, 16, fileInfo) > 0) {
            FileInfo info = new FileInfo();
            byte[] r = new byte[4];
            System.arraycopy(fileInfo, 0, r, 0, 4);//分辨率
            info.resolution = byte2int(r);

            System.arraycopy(fileInfo, 4, r, 0, 4);//帧率
            info.framerate = byte2int(r);

            System.arraycopy(fileInfo, 8, r, 0, 4);//文件时长
            info.filelength = byte2int(r);

            System.arraycopy(fileInfo, 12, r, 0, 4);//文件大小
            info.filesize = byte2int(r);

            return info;
        }
        return null;
    }

    /**
     * The name is encoded with the platform charset and copied into a zero-filled 64-byte buffer.
     * A name longer than 64 bytes is refused, and one of exactly 64 bytes fills the buffer with no
     * zero after it.
     */
    public boolean playVideo(String byname, int type) {
        if (cameraState == null) {
            return false;
        }
        byte[] src = new byte[64];
        byte[] filename = byname.getBytes();
        if (filename.length > 64) {
            return false;
        }
        System.arraycopy(filename, 0, src, 0, filename.length);
        return isSuccess(sendCommand(0x42, 0x08, type, 0, 64, src));
    }

    public boolean seekPlayTime(int second) {
        // The position in seconds is sent as four little-endian bytes, so 90 becomes {0x5A, 0x00,
        // 0x00, 0x00}. There is no cameraState check.
        byte[] time = new byte[]{(byte) (second & 0xFF), (byte) ((second >> 8) & 0xFF), (byte) ((second >> 16) & 0xFF), (byte) ((second >> 24) & 0xFF)};
        return isSuccess(sendCommand(0x42, 0x32, 0, 0, 4, time));
    }

    public boolean pauseVideo() {
        if (cameraState == null) {
            return false;
        }
        return isSuccess(sendCommand(0x42, 0x09, 0, 0, 1, new byte[1]));
    }

    public boolean recoveryPlayVideo() {
        if (cameraState == null) {
            return false;
        }
        return isSuccess(sendCommand(0x42, 0x0C, 0, 0, 1, new byte[1]));
    }

    /**
     * Uses the same 64-byte zero-padded name layout as playVideo, with the file type as the first
     * parameter.
     */
    public boolean deleteVideo(String byname, int type) {
        if (cameraState == null) {
            return false;
        }
        byte[] src = new byte[64];
        byte[] filename = byname.getBytes();
        System.arraycopy(filename, 0, src, 0, filename.length);
        return isSuccess(sendCommand(0x42, 0x21, type, 0, 64, src));
    }

    public boolean stopVideo() {
        if (cameraState == null) {
            return false;
        }
        return isSuccess(sendCommand(0x42, 0x0A, 0, 0, 1, new byte[1]));
    }

    public boolean snapShot() {
        // Declares a size of 0, so the one-byte buffer only satisfies the call signature.
        return isSuccess(sendCommand(0x42, 0x14, 0, 0, 0, new byte[1]));
    }

    //读取文件
    public boolean openReadFile(int type, String byname) {
        // Read access is opened with flag 0 and the caller's type.
        return openFile(type, byname, 0);
    }

    //写入文件
    public boolean openWriteFile(String byname) {
        // Write access always uses type 0 and flag 233.
        return openFile(0, byname, 233);
    }

    /**
     * Command 0x55 with parameter 0 returns a 4-byte little-endian value. When the command fails,
     * the raw result is returned instead, for example -1 while commands are disabled. startUpgrade
     * uses the same command with parameter 1.
     */
    public int checkUpgradeFile() {
        byte[] upgradeFile = new byte[4];
        int result = sendCommand(0x42, 0x55, 0, 0, 4, upgradeFile);
        if (isSuccess(result)) {
            return bytesToIntLittleEndian(upgradeFile, 0);
        }
        return result;
    }

    /**
     * Little-endian like bytesToIntLittleEndian, but it accepts arrays shorter than four and
     * treats missing bytes as zero, so {0x10} gives 16.
     */
    private int byte2int(byte[] info) {
        int fileLength = 0;
        if (info.length > 0) {
            fileLength += (info[0] & 0xFF);
        }

        if (info.length > 1) {
            fileLength += ((info[1] << 8) & 0xFFFF);
        }

        if (info.length > 2) {
            fileLength += ((info[2] << 16) & 0xFFFFFF);
        }

        if (info.length > 3) {
            fileLength += ((info[3] << 24) & 0xFFFFFFFF);
        }
        return fileLength;
    }

    /**
     * Cached by getDevVersionInfoAgain and replaced only when a read succeeds. getDevVersionInfo
     * reuses it only while its version name is non-empty.
     */
    private DevInfo mDevInfo = null;

    //获取当前硬件版本
    public DevInfo getDevVersionInfoAgain() {
        // Makes sure the firmware string is fetched first. Its return value is not used here.
        if (devVersion == null) {
            getDeviceVersion();
        }
        // The reply is a 4-byte little-endian version code followed by a 64-byte name, 68 bytes in
        // all. On failure the previous mDevInfo is returned, which may be null.
        byte[] result = new byte[4+64];
        if (isSuccess(sendCommand(0x42, 0xA3, 0, 0, 4+64, result))) {
            mDevInfo = new DevInfo();
            byte[] codeBytes = new byte[4];
            byte[] nameBytes = new byte[64];
            System.arraycopy(result, 0, codeBytes, 0, codeBytes.length);
            System.arraycopy(result, codeBytes.length, nameBytes, 0, nameBytes.length);
            mDevInfo.setVersionCode(bytesToIntLittleEndian(codeBytes, 0));
            mDevInfo.setVersionName(new String(nameBytes).trim());
        }
        return mDevInfo;
    }

    /**
     * pkgIsContain goes through here. Until a name is cached, each feature check sends the 0xA3
     * query again.
     */
    public DevInfo getDevVersionInfo() {
        if (mDevInfo != null && !TextUtils.isEmpty(mDevInfo.getVersionName())) {
            LogUtils.d("VersionName2 " + mDevInfo.getVersionName() + " VersionCode2 " + mDevInfo.getVersionCode());
            return mDevInfo;
        }
        return getDevVersionInfoAgain();
    }

    public int startUpgrade() {
        byte[] upgradeFile = new byte[4];
        int result = sendCommand(0x42, 0x55, 1, 0, 4, upgradeFile);
        if (isSuccess(result)) {
            return bytesToIntLittleEndian(upgradeFile, 0);
        }
        return result;
    }

    /**
     * When the name is longer than 64 bytes, arraycopy throws IndexOutOfBoundsException, which is
     * caught and turned into false. flag goes in the second parameter.
     */
    private boolean openFile(int type, String byname, int flag) {
        byte[] src = new byte[64];
        byte[] filename = byname.getBytes();
        try {
            System.arraycopy(filename, 0, src, 0, filename.length);
        } catch (Exception e) {
            return false;
        }
        return isSuccess(sendCommand(0x42, 0x50, type, flag, 64, src));
    }

    /**
     * Decodes 4 little-endian bytes, or returns -1 on failure.
     */
    public int getReadFileLenght() {
        byte[] fileCount = new byte[4];
        if (isSuccess(sendCommand(0xC2, 0x51, 0, 0, 4, fileCount))) {
            return bytesToIntLittleEndian(fileCount, 0);
        }
        return -1;
    }

    /**
     * The offset is sent as the first parameter and readLength as the size. The packet's length is
     * the requested size, not a count taken from the reply. Returns null on failure.
     */
    public DataPaket getFileData(int offset, int readLength) {
        byte[] buffer = new byte[readLength];
        if (isSuccess(sendCommand(0xC2, 0x52, offset, 0, readLength, buffer))) {
            DataPaket paket = new DataPaket();
            paket.length = readLength;
            paket.data = buffer;
            return paket;
        }
        return null;
    }

    /**
     * Returns the raw transport result rather than a boolean. skip goes in the first parameter.
     */
    public int writeFileData(byte[] data, int skip) {
        return sendCommand(0x42, 0x54, skip, 0, data.length, data);
    }

    /**
     * Counts 0 as success, unlike isSuccess, which needs a result above 0.
     */
    public boolean closeReadFile() {
        int v = sendCommand(0x42, 0x53, 0, 0, 0, new byte[1]);
        return (v >= 0);
    }

    /**
     * Sends a zero-filled 16-byte buffer.
     */
    public boolean formatTf() {
        return isSuccess(sendCommand(0x42, 0x18, 0, 0, 16, new byte[16]));
    }

    public boolean setIQ(int type, int value) {
        // The argument order is swapped on the wire: value goes in the first parameter and type in
        // the second.
        return isSuccess(sendCommand(0x42, 0xA0, value, type, 1, new byte[]{1}));
    }

    /**
     * Returns the cached firmware string and fetches it only while it is null, so it stays null
     * while the device cannot be read.
     */
    public String getDeviceVersion() {
        if (devVersion == null) {
            getDeviceVersionAgain();
        }
        return devVersion;
    }

    public String getDeviceVersionAgain() {
        // The 16-byte reply is decoded and trimmed. On failure it logs the error fields from
        // UvcCamera and returns the cached value unchanged.
        byte[] version = new byte[16];
        if (isSuccess(sendCommand(0xC2, 0x49, 0, 0, 16, version))) {
            devVersion = new String(version).trim();
            LogUtils.writeInitLog("获取固件版本成功"+devVersion);
        } else {
            LogUtils.writeInitLog("获取固件版本失败"+" fd:"+UvcCamera.getInstance().fd_error+" cmd:"+UvcCamera.getInstance().cmd_fd_error);
        }
        return devVersion;
    }

    /**
     * Looks only at the 13th character (index 12). isSupperWifi tests the same position for 'W',
     * so no version counts as both.
     */
    public boolean isDoubleCamera() {
        String dv = getDeviceVersion();
        if (dv != null && dv.length() >= 13) {
            if (dv.charAt(12) == 'D') {
                return true;
            }
        }
        return false;
    }

    public boolean isSupperWifi() {
        String dv = getDeviceVersion();
        if (dv != null && dv.length() >= 13) {
            if (dv.charAt(12) == 'W') {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the 16 reply bytes into 32 lowercase hex digits, or returns null on failure.
     */
    public String getDVRUid() {
        byte[] b = new byte[16];
        String uid = null;
        if (isSuccess(sendCommand(0xC2, 0xA2, 0, 0, 16, b))) {
            uid = bytesToHexString(b).replace(" ", "");
        }
        return uid;
    }

    public String getUUIDCode() {
        byte[] b = new byte[16];
        String code = null;
        if (isSuccess(sendCommand(0xC2, 0x92, 0, 0, 16, b))) {
            code = bytesToHexString(b).replace(" ", "").toUpperCase().substring(0, 16);
            if (code != null&&code.startsWith("511")&&code.length()>14) {
                code = "@" + code.substring(0, 14);
            }

        }
        return code;
    }

    public boolean setUUIDCode(String code) {
        // A 14-digit "511" code gets SPACE appended twice. With SPACE as "0" this restores 16
        // digits, undoing the trimming in getUUIDCode.
        if (code != null&&code.startsWith("511")&&code.length()==14) {
            code+=SPACE+SPACE;
        }
        // Accepts up to 21 characters. Each pair of characters becomes one byte through strToInt,
        // so "51" becomes 0x51. An odd last character is ignored, and unused bytes of the 16 stay
        // zero.
        if (code != null && code.length() / 2 <= 10) {
            byte[] b = new byte[16];
            int index = 0;
            for (int i = 0; i < code.length() / 2; i++) {
                int num = strToInt(code.substring(index, index += 2));
                b[i] = (byte) num;
            }
            return isSuccess(sendCommand(0x42, 0x93, 0, 0, 16, b));
        }
        return false;
    }

    public boolean writeKeyStore(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        // Sends the key's bytes with a declared size of 64, whatever the key's length.
        return isSuccess(sendCommand(0x42, 0x91, 0, 0, 64, key.getBytes()));
    }

    /**
     * Reads a 64-byte reply and trims it, or returns null on failure.
     */
    public String readKeyStore() {
        byte[] b = new byte[64];
        String code = null;
        if (isSuccess(sendCommand(0xC2, 0x90, 0, 0, 64, b))) {
            code = new String(b).trim();
        }
        return code;
    }

    /**
     * Decodes 4 little-endian bytes, or returns -1 on failure. setVendor sends the reverse
     * encoding through intToBytesLittleEndian.
     */
    public int getVendor() {
        byte[] b = new byte[4];
        int re = -1;
        if (isSuccess(sendCommand(0x42, 0x94, 0, 0, 4, b))) {
            re = bytesToIntLittleEndian(b, 0);
        }
        return re;
    }

    public boolean setVendor(int vendor) {
        return isSuccess(sendCommand(0x42, 0x95, 0, 0, 4, intToBytesLittleEndian(vendor)));
    }

    /**
     * Takes the five characters after "_v" and compares them as strings. "_v2.1.9" gives "2.1.9",
     * which falls inside [2.1.8, 3.0.0).
     */
    public boolean isSupportKaiYiAdas() {
        if (getDeviceVersion() == null) {
            return false;
        }
        String version = getDeviceVersion();
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        int index = version.indexOf("_v");
        if (index >= 0 && version.length() >= index + 7) {
            String v = version.substring(index + 2, index + 7);
            if (v.compareTo("2.1.8") >= 0 && v.compareTo("3.0.0") < 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVideoDuration(int timer) {
        // The duration value goes through in the first parameter.
        return isSuccess(sendCommand(0x42, 0x10, timer, 0, 1, new byte[1]));
    }

    public boolean isSupportSanction() {
        if (getDeviceVersion() == null) {
            return false;
        }
        String version = getDeviceVersion();
        int index = version.indexOf("_v");
        // Same five-character slice as isSupportKaiYiAdas, with the same guard. Accepted ranges
        // are [1.2.1, 2.0.0) and [2.2.1, 3.0.0).
        if (index < 0 || version.length() < index + 7) {
            return false;
        }
        String v = version.substring(index + 2, index + 7);
        return (v.compareTo("1.2.1") >= 0 && v.compareTo("2.0.0") < 0) || (v.compareTo("2.2.1") >= 0 && v.compareTo("3.0.0") < 0);
    }

    public boolean setParkMonitorStartTime(ParkMonitorTimeBean bean) {
        // Hour and minute are each cast to one byte, which keeps only their low 8 bits.
        return isSuccess(sendCommand(0x42, 0xB0, 0, 0, 2, new byte[]{(byte) bean.getHour(), (byte) bean.getMin()}));
    }

    /**
     * Reads two bytes, hour then minute, into a new bean. Java bytes are signed, so a value above
     * 127 comes through negative. Returns null on failure.
     */
    public ParkMonitorTimeBean getParkMonitorStartTime() {
        byte[] time = new byte[]{0x0, 0x0};
        if (isSuccess(sendCommand(0x42, 0xB1, 0, 0, 2, time))) {
            Log.d("dvrcmd", " 停车监控开始时间 " + bytesToHexString(time));
            return new ParkMonitorTimeBean(time[0], time[1]);
        }
        return null;
    }

    public boolean setParkMonitorDuration(int duration) {
        return isSuccess(sendCommand(0x42, 0xB2, duration, 0, 1, new byte[1]));
    }

    /**
     * A failed read also returns 0, so 0 cannot tell failure from a duration of zero. A byte above
     * 127 comes back negative.
     */
    public int getParkMonitorDuration() {
        byte[] time = new byte[]{0};
        if (isSuccess(sendCommand(0x42, 0xB3, 0, 0, 1, time))) {
            Log.d("dvrcmd", " 停车监控时长 " + bytesToHexString(time));
            return time[0];
        }
        return 0;
    }

    public boolean setParkMonitorEnable(boolean isEnable) {
        return isSuccess(sendCommand(0x42, 0xB4, isEnable ? 1 : 0, 0, 1, new byte[1]));
    }

    /**
     * True only when the reply byte is exactly 1. Any other value, or a failed read, gives false.
     */
    public boolean getParkMonitorEnable() {
        byte[] b = new byte[]{0};
        if (isSuccess(sendCommand(0x42, 0xB5, 0, 0, 1, b))) {
            Log.e("dvrcmd", "buffer[0] " + b[0]);
            return b[0] == 0x1;
        }
        Log.e("dvrcmd", "获取停车监控始能失败");
        return false;
    }

    //关闭
    public boolean closeDev() {
        // Uses the same command code as recSound, with parameter 0 and 0xaa in the second
        // parameter.
        return isSuccess(sendCommand(0x42, 0x17, 0x0, 0xaa, 1, new byte[1]));
    }


    /**
     * Sends only when the DevInfo version name contains "gps". The String overload sends the
     * text's bytes with its own length as the size.
     */
    public boolean setSpeed(int size) {
        if (!pkgIsContain("gps")) {
            return false;
        }
        return isSuccess(sendCommand(0x42, 0x38, size, 0, 1, new byte[1]));
    }

    public boolean setSpeed(String size) {
        if (!pkgIsContain("gps")) {
            return false;
        }
        byte[] bs=size.getBytes();
        return isSuccess(sendCommand(0x42, 0x38, 0, 0,bs.length, bs));
    }

    /**
     * A case-sensitive substring test on the DevInfo version name. With nothing cached, it may
     * query the device twice, once for the firmware string and once for version info.
     */
    public boolean pkgIsContain(String pkg) {
        DevInfo devInfo = getDevVersionInfo();
        if (devInfo == null) {
            return false;
        }
        String version = devInfo.getVersionName();
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        if (!version.contains(pkg)) {
            LogUtils.e("不支持 " + pkg);
            return false;
        }
        return true;
    }

    private int sendCommand(int flag, int bcmd, byte[] src) {
        if (UvcCamera.getInstance().isInit()) {
            return UvcCamera.getInstance().sendCmd(0, flag, 0, 0, bcmd, src);
        }
        return -1;
    }

    /**
     * Every command here goes through this method. It does not check UvcCamera.isInit and returns
     * the sendCmd result unchanged.
     */
    private int sendCommand(int flag, int bcmd, int param2, int param3, int size, byte[] src) {
        if (!enableCmd) {
            return -1;
        }
        return UvcCamera.getInstance().sendCmd(flag, bcmd, param2, param3, size, src);

    }

    /**
     * Only a strictly positive result counts, so 0 is a failure.
     */
    private boolean isSuccess(int result) {
        return result > 0;
    }

    /**
     * bytes[off] is the least significant byte: {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513.
     * Needs four readable bytes from off.
     */
    public static int bytesToIntLittleEndian(byte[] bytes, int off) {
        int b0 = bytes[off] & 0xFF;
        int b1 = bytes[off + 1] & 0xFF;
        int b2 = bytes[off + 2] & 0xFF;
        int b3 = bytes[off + 3] & 0xFF;
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    /**
     * byte数组转16进制字符串
     *
     * @param data
     * @return
     */
    private String bytesToHexString(byte[] data) {
        // Writes two lowercase hex digits per byte with no separator, so {0x0A, 0xFF} becomes
        // "0aff". Null or empty input gives null.
        String hv;
        StringBuilder d = new StringBuilder("");
        if (data != null && data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                hv = Integer.toHexString(data[i] & 0xFF);
                if (hv.length() < 2) {
                    d.append(0);
                }
                d.append("" + hv);
            }
            return d.toString();
        }
        return null;
    }

    /**
     * Writes the lowest byte first, the exact inverse of bytesToIntLittleEndian: 513 becomes {0x01,
     * 0x02, 0x00, 0x00}.
     */
    public static byte[] intToBytesLittleEndian(final int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n);//取出int的最低位
        b[1] = (byte) ((n >> 8) & 0xff);//取出int的次低位
        b[2] = (byte) ((n >> 16) & 0xff);//取出int的次高位
        b[3] = (byte) ((n >> 24) & 0xff);//取出int的最高位
        return b;
    }

    /**
     * The padding digit setUUIDCode appends. It is public, static and not final, so code elsewhere
     * can change what gets appended.
     */
    public static String SPACE = "0";

    /**
     * Reads two hex digits and returns first × 16 + second, so "5A" gives 5 × 16 + 10 = 90. Only
     * 0-9 and upper-case A-F are recognised; other characters are dropped. With fewer than two
     * digits recognised, datat is too short and the parse or the index throws.
     */
    private int strToInt(String str) {
        char[] data = str.toCharArray();
        String res = "";
        for (char cc : data) {
            switch (cc) {
                case '0':
                    res += "0,";
                    break;
                case '1':
                    res += "1,";
                    break;
                case '2':
                    res += "2,";
                    break;
                case '3':
                    res += "3,";
                    break;
                case '4':
                    res += "4,";
                    break;
                case '5':
                    res += "5,";
                    break;
                case '6':
                    res += "6,";
                    break;
                case '7':
                    res += "7,";
                    break;
                case '8':
                    res += "8,";
                    break;
                case '9':
                    res += "9,";
                    break;
                case 'A':
                    res += "10,";
                    break;
                case 'B':
                    res += "11,";
                    break;
                case 'C':
                    res += "12,";
                    break;
                case 'D':
                    res += "13,";
                    break;
                case 'E':
                    res += "14,";
                    break;
                case 'F':
                    res += "15,";
                    break;

            }
        }
        String[] datat = res.split(",");
        int num = Integer.valueOf(datat[0]) * 16 + Integer.valueOf(datat[1]) * 1;
        return num;
    }

    /**
     * Checks run in order. An unreadable version reports SMALL_VIDEO_UNDETECTED_RECORDER, and a
     * version below "2.2" by compareDevVersion reports SMALL_VIDEO_VERSION_IS_TOO_LOW. Each
     * failure goes to the callback and returns false. Only then is the request handed to
     * VideoDownloadManager.
     */
    public boolean recordSmallVideo(long duration, ISmallVideoBack callBack) {
        String ver = getDeviceVersion();
        if (ver == null) {
            if (callBack != null) {
                callBack.fail(Cmd_Const.SMALL_VIDEO_UNDETECTED_RECORDER, "未检测到记录仪");
            }
            return false;
        }
        if (!isSupperSmallVideo()) {
            if (callBack != null) {
                callBack.fail(Cmd_Const.SMALL_VIDEO_VERSION_IS_TOO_LOW, "当前固件版本不支持 " + ver);
            }
            return false;
        }
        return VideoDownloadManager.getInstance().startSmallVideo(duration, callBack);
    }

    public boolean startSmallVideo(ISmallVideoBack callBack) {
        // Delegates without the version checks that recordSmallVideo makes.
        return VideoDownloadManager.getInstance().startSmallVideo(callBack);
    }

    public boolean endSmallVideo() {
        return VideoDownloadManager.getInstance().endSmallVideo();
    }

    //是否支持小视频
    public boolean isSupperSmallVideo() {
        // With "_v1.2.3", compareDevVersion reads "2.3", which is at least "2.2", so this returns
        // true.
        return compareDevVersion("2.2");
    }

    //是否支持固件升级
    public boolean isSupperDevUpgrade() {
        // Needs the three characters read by compareDevVersion to be at least "2.3".
        return compareDevVersion("2.3");
    }

    /**
     * Reads the three characters starting four after "_v". For "_v1.2.3" that is "2.3", so the
     * first version part is skipped. The comparison is on strings: "2.3" >= "2.2". Without "_v"
     * the index is -1 and characters 3 to 5 are read. A version too short for them gives false.
     */
    public boolean compareDevVersion(String target) {
        String ver = getDeviceVersion();
        if (TextUtils.isEmpty(ver)) {
            return false;
        }
        int index = ver.indexOf("_v");
        if (ver.length() < index + 7) {
            return false;
        }
        String num = ver.substring(index + 4, index + 4 + 3);
        return num.compareTo(target) >= 0;
    }

    //分段文件名获取
    public ArrayList<String> getFileName(int type, int start, int fileCount, IProgressFileList callback) {
        ArrayList<String> files;
        // A batch may request between 1 and 512 names. Outside that range the callback gets onFail
        // and the method returns null without sending.
        if (fileCount > 512) {
            if (callback != null) {
                callback.onFail(0, "一次文件数不能大于512");
            }
            LogUtils.d("一次文件数不能大于512:");
            return null;
        }
        if (fileCount < 1) {
            if (callback != null) {
                callback.onFail(0, "文件数小于1");
            }
            LogUtils.d("文件数小于1:");
            return null;
        }
        // One 64-byte slot per name, starting at index start. For 512 names the request is 32768
        // bytes.
        int size = (fileCount) * 64;
        byte[] filename = new byte[size];
        boolean isSuccess = isSuccess(sendCommand(0xC2, 0x06, type, start, size, filename));
        if (!isSuccess) {
            if (callback != null) {
                callback.onFail(0, "0，文件获取失败");
            }
            LogUtils.d("文件获取失败");
            return null;
        }
        files = new ArrayList<>();
        for (int index = 0; index < fileCount; index++) {
            byte[] name = new byte[64];

            System.arraycopy(filename, index * 64, name, 0, 64);
            // Blank slots are still added, as "" after trimming, so the list holds exactly
            // fileCount entries.
            files.add(new String(name).trim());
            if (callback != null) {
                // Progress is reported before each name is added, so 4 names report 0, 25, 50 and
                // 75, and 100 follows at the end.
                callback.onProgress(index * 100 / fileCount);
            }
        }
        // onSuccess and the final onProgress(100) follow the names, one or more.
        if (files.size() > 0) {
            LogUtils.d("文件 files.size() " + files.size());
            if (callback != null) {
                callback.onSuccess(files);
                callback.onProgress(100);
            }
        }
        return files;
    }

    public ArrayList<String> getFiles(int type, int index, IProgressFileList callback) {
        ArrayList<String> files;
        // Fails with code 1 when the cached state has no SD card. The count is asked for only
        // after that check passes.
        if (!getCurrentState().isCam_sd_state()) {
            if (callback != null) {
                callback.onFail(1, "没有SD卡");
            }
            return null;
        }
        int fileSize = getFileCount(type, index);
        LogUtils.d("文件数:" + fileSize);
        if (fileSize < 1) {
            if (callback != null) {
                callback.onFail(0, "文件数小于1");
            }
            return null;
        }
        // Up to 512 files are fetched in one batch, and the caller's callback gets that batch's
        // progress and result.
        if (fileSize <= 512) {
            LogUtils.d("fileSize <= 512 " + fileSize);
            files = getFileName(type, 0, fileSize, callback);
        } else {
            int startPos = 0;
            int restLength = fileSize;
            files = null;
            // Larger lists are fetched in batches of 512 with no callback. For 1100 files, starts
            // 0, 512 and 1024 fetch 512, 512 and 76 names. After the third batch restLength is
            // -436, so progress is min(1536 × 100 / 1100, 100) = 100 and onSuccess gets the merged
            // list.
            while (restLength >= 0) {
                LogUtils.d(" startPos " + startPos + " restLength " + restLength);
                if (files == null) {
                    files = getFileName(type, startPos, 512, null);
                    if (files != null) {
                        LogUtils.d("listSize " + files.size());
                    }
                } else {
                    // 每次最多取512个，剩余为0时返回null
                    ArrayList<String> more = getFileName(type, startPos, Math.min(restLength, 512), null);
                    if (more != null) {
                        files.addAll(more);
                    }
                    LogUtils.d("listSize " + files.size());
                }
                restLength = restLength - 512;
                startPos += 512;
                LogUtils.d("restLength " + restLength + " startPos " + startPos);
                if (callback != null&&restLength<0) {
                    callback.onProgress(Math.min((fileSize - restLength) * 100 / fileSize, 100));
                    callback.onSuccess(files);
                }
            }
        }
        return files;
    }

    public ArrayList<String> getVideoFront(IProgressFileList callback) {
        // Front and rear recordings share the DCIM type and differ only by index, 0 for front and
        // 1 for rear.
        return getFiles(VIDEO_TYPE_DCIM, 0, callback);
    }

    public ArrayList<String> getVideoAfter(IProgressFileList callback) {
        return getFiles(VIDEO_TYPE_DCIM, 1, callback);
    }

    public ArrayList<String> getVideoLock(IProgressFileList callback) {
        return getFiles(VIDEO_TYPE_LOCK, 0, callback);
    }

    public ArrayList<String> getPhoto(IProgressFileList callback) {
        return getFiles(VIDEO_TYPE_JPEG, 0, callback);
    }

    public String getFileNewest() {
        byte[] filename = new byte[128];
        String result1 = null;
        String result2 = null;
        // Type 4 returns two names in one 128-byte reply. The result is "ch0 name|ch1 name",
        // "ch0 name|null" from a single camera, or "null|null" when the request fails.
        if (isSuccess(sendCommand(0xC2, 0x06, 4, 0, 128, filename))) {
            String temp = new String(filename).trim();
            // result1 runs from the first "ch0" through the first ".mp4". result2 runs from "ch1"
            // through the last ".mp4".
            result1 = temp.substring(temp.indexOf("ch0"), temp.indexOf(".mp4") + 4);
            if (temp.indexOf("ch1") >= 0) {
                result2 = temp.substring(temp.indexOf("ch1"), temp.lastIndexOf(".mp4") + 4);
            }
        }
        return result1 + "|" + result2;
    }

    /**
     * Checks run in order: an SD card must be present; a WiFi-capable firmware in a connected or
     * unconnected WiFi state is refused; and a camera that is not recording and already in
     * playback succeeds at once. Otherwise a state listener is registered before the worker thread
     * starts, so the first state change cannot be missed.
     */
    public void goPlayBackModel(IProgressBack back) {
        if (!getCurrentState().isCam_sd_state()) {
            if (back != null) {
                back.onFail(Cmd_Const.PLACK_BACK_ERROR_UNDETECTED_TF, "未检测到TF卡");
            }
            Log.e("playback", "未检测到TF卡");
            return;
        }
        if (CmdManager.getInstance().isSupperWifi()) {
            int wifiState = getCurrentState().getWifiState();
            if (wifiState == Cmd_Const.WIFI_STATE_CONNECT || wifiState == Cmd_Const.WIFI_STATE_UNCONNECT) {
                if (back != null) {
                    back.onFail(Cmd_Const.PLACK_BACK_ERROR_WIFI_MODEL, "WIFI模式");
                }
                Log.e("playback", "WIFI模式");
                return;
            }
        }
        if (!getCurrentState().isCam_rec_state() && getCurrentState().isCam_mode_state()) {
            if (back != null) {
                back.onSuccess("");
            }
            Log.e("playback", "getCurrentState().isCam_rec_state() " + getCurrentState().isCam_rec_state());
            Log.e("playback", "getCurrentState().isCam_mode_state() " + getCurrentState().isCam_mode_state());
            return;
        }
        // On each state change while not recording, the listener switches to playback if needed.
        // Once playback is reached, it reports success and removes itself. From recording, that
        // takes two changes: stop, then the mode switch. If playback is never reached, back is
        // never called and the listener stays set.
        CameraStateIml.getInstance().setOnCameraStateCustomListner(new ICameraStateChange() {
            @Override
            public void stateChange() {
                if (!getCurrentState().isCam_rec_state()) {
                    if (!getCurrentState().isCam_mode_state()) {
                        Log.e("playback", "不是回放模式");
                        modelToggle(Cmd_Const.CAMERA_MODEL_PLAYBACK);//切换回放模式
                    } else {
                        LogUtils.d("满足进入回放模式条件");
                        Log.d("playback", "满足进入回放模式条件");
                        if (back != null) {
                            back.onSuccess("");
                        }
                        CameraStateIml.getInstance().setOnCameraStateCustomListner(null);
                    }
                }
            }
        });
        // The worker sends only the first step. If recording, recToggle sends STOP_RECORD, because
        // the cached state says the camera is recording. If not recording, it switches to
        // playback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (getCurrentState().isCam_rec_state()) {
                    Log.e("playback", "在录像");
                    recToggle();
                } else {
                    if (!getCurrentState().isCam_mode_state()) {
                        Log.e("playback", "不是回放模式1");
                        modelToggle(Cmd_Const.CAMERA_MODEL_PLAYBACK);//切换回放模式
                    }
                }
            }
        }).start();
    }

    /**
     * pkgIsContain runs first, and on its first device query it also fills devVersion. The
     * lowercase "g" test then sees the fetched firmware string.
     */
    public boolean isSupperGsersor() {
        if (pkgIsContain("871") || (devVersion != null && devVersion.contains("g"))) {
            LogUtils.d("gsensor", " 支持 gsensor");
            return true;
        } else {
            LogUtils.d("gsensor", " 不支持 gsensor");
            return false;
        }
    }

    /**
     * True for an "871" version name or a firmware string containing "DA".
     */
    public boolean isSupperSSLY() {
        if (pkgIsContain("871") || (devVersion != null && devVersion.contains("DA"))) {
            Log.e("isSupperSSLY", "支持缩时录影");
            return true;
        } else {
            Log.e("isSupperSSLY", "不支持缩时录影");
            return false;
        }
    }

    /**
     * Parking monitoring and low-voltage protection both depend on "871" in the version name.
     * Volume depends on "speaker".
     */
    public boolean isSupperParkMonitor() {
        return pkgIsContain("871");
    }

    public boolean isSupperVolume() {
        return pkgIsContain("speaker");
    }

    public boolean isSupperLowVoltageProtection() {
        return pkgIsContain("871");
    }

    /**
     * Returns -3 when volume is not supported, -1 when the read fails, and otherwise the signed
     * reply byte. The getters below follow the same pattern.
     */
    public int getVolume() {
        if (!isSupperVolume()) {
            return -3;
        }
        byte[] buffer = new byte[1];
        if (isSuccess(sendCommand(0x42, 0x83, 0, 0, 1, buffer))) {
            Log.d("dvrcmd", " 获取音量 " + buffer[0]);
            return buffer[0];
        }
        return -1;
    }

    /**
     * Returns the raw transport result: positive on success, -1 when commands are disabled, -3
     * when volume is not supported.
     */
    public int setVolume(int mode) {
        if (!isSupperVolume()) {
            return -3;
        }
        int result = sendCommand(0x42, 0x84, mode, 0, 1, new byte[1]);
        Log.d("dvrcmd", " 设置音量 " + mode + " 结果:" + result);
        return result;
    }

    /**
     * Reads one byte for the parking monitoring mode behind the "871" check. -3 means unsupported
     * and -1 means the read failed.
     */
    public int getParkingMonitoring() {
        if (!isSupperParkMonitor()) {
            return -3;
        }
        byte[] buffer = new byte[1];
        if (isSuccess(sendCommand(0x42, 0xd2, 0, 0, 1, buffer))) {
            Log.d("dvrcmd", " 获取停车监控 " + buffer[0]);
            return buffer[0];
        }
        return -1;
    }

    /**
     * Sends mode in the first parameter and returns the raw result, or -3 when unsupported.
     */
    public int setParkingMonitoring(int mode) {
        if (!isSupperParkMonitor()) {
            return -3;
        }
        int result = sendCommand(0x42, 0xd3, mode, 0, 1, new byte[1]);
        Log.d("dvrcmd", " 设置停车监控 " + mode + " 结果:" + result);
        return result;
    }

    /**
     * Same pattern as getVolume, gated by the "871" check.
     */
    public int getLowVoltageProtection() {
        if (!isSupperLowVoltageProtection()) {
            return -3;
        }
        byte[] buffer = new byte[1];
        if (isSuccess(sendCommand(0x42, 0xd0, 0, 0, 1, buffer))) {
            Log.d("dvrcmd", " 获取低电压保护参数 " + buffer[0]);
            return buffer[0];
        }
        return -1;
    }

    /**
     * Sends mode and returns the raw result, or -3 when unsupported.
     */
    public int setLowVoltageProtection(int mode) {
        if (!isSupperLowVoltageProtection()) {
            return -3;
        }
        int result = sendCommand(0x42, 0xd1, mode, 0, 1, new byte[1]);
        Log.d("dvrcmd", " 设置低电压保护参数 " + mode + " 结果:" + result);
        return result;
    }

    /**
     * Gated by isSupperSSLY, so an "871" name or "DA" in the firmware string enables it.
     */
    public int getTimelapse_video_recording() {
        if (!isSupperSSLY()) {
            return -3;
        }
        byte[] buffer = new byte[1];
        if (isSuccess(sendCommand(0x42, 0x35, 0, 0, 1, buffer))) {
            Log.d("dvrcmd", " 获取缩时录影 " + buffer[0]);
            return buffer[0];
        }
        return -1;
    }

    /**
     * Sends mode in the first parameter and returns the raw result, or -3 when unsupported.
     */
    public int setTimelapse_video_recording(int mode) {
        if (!isSupperSSLY()) {
            return -3;
        }
        int result = sendCommand(0x42, 0x36, mode, 0, 1, new byte[1]);
        Log.d("dvrcmd", " 设置缩时录影 " + mode + " 结果:" + result);
        return result;
    }

    /**
     * Gated by isSupperGsersor. Returns -3 when unsupported, -1 when the read fails, or the signed
     * reply byte.
     */
    public int getGseneorLever() {
        if (!isSupperGsersor()) {
            return -3;
        }
        byte[] buffer = new byte[1];
        if (isSuccess(sendCommand(0x42, 0x33, 0, 0, 1, buffer))) {
            Log.d("dvrcmd", " 获取 Gseneor " + buffer[0]);
            return buffer[0];
        }
        return -1;
    }

    /**
     * Sends mode in the first parameter and returns the raw result, or -3 when unsupported.
     */
    public int setGseneorLever(int mode) {
        if (!isSupperGsersor()) {
            return -3;
        }
        int result = sendCommand(0x42, 0x34, mode, 0, 1, new byte[1]);
        Log.d("dvrcmd", " 设置 Gseneor " + mode + " 结果:" + result);
        return result;
    }

}
