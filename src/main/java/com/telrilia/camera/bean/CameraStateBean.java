/*
 * Reads fields from a raw device status frame at fixed byte offsets, either from the frame stored
 * through setStateFrame or from a frame the caller passes in. Each no-argument getter returns a
 * default (false, -1, 1 or an empty string) while no frame is stored, and otherwise delegates to
 * its array overload, often caching the result in a field. isMainStateChange compares an incoming
 * frame with the stored one through these same readers.
 */
package com.telrilia.camera.bean;

import android.util.Log;

import com.telrilia.camera.util.CameraStateUtil;

/**
 * Offsets read: 0 mode, 1 recording, 2 mute, 3 card, 4 mirror, 5 flip, 6 lock, 7 preview model, 8
 * playback state, 9 playback duration, 10–15 the six IQ items, 16 video duration, 17 wifi, 18–19
 * the 122 duration, 28–43 version text.
 */
public class CameraStateBean {
    /********** 录像状态 **********/
    // 是否是回看模式 否：录像模式
    boolean cam_mode_state = false;
    // 是否正在录像
    boolean cam_rec_state = false;
    // 是否加锁
    boolean cam_lock_state = false;
    // 是否录音中
    boolean cam_mute_state = false;
    // 是否翻转
    boolean cam_flip_state = false;
    // 是否镜像
    boolean cam_mirror_state = false;
    // 0 则是都没有插卡，非 0 已插卡，2、3 需要格式化
    int sd_state = -1;
    // wifi 的状态
    int wifi_state = -1;

    /**
     * Reused 16-byte buffer, allocated on the first getFvVersion call and overwritten on each
     * later call.
     */
    byte[] deviceVersion = null;
    // 回放状态 0 ： 未回放1 ： 正在回放
    int backState = -1;
    // 回放状态当前时长
    int currentPlayDuration = 0;
    // 录像时长
    int videoDuration = 0;
    // 最新读取的设备状态帧
    byte[] stateFrame = null;

    int iq_item0 = -1;
    int iq_item1 = -1;
    int iq_item2 = -1;
    int iq_item3 = -1;
    int iq_item4 = -1;
    int iq_item5 = -1;

    /**
     * Returns byte position + 10 masked to 0–255, or -1 with no stored frame; position 2 reads
     * stateFrame[12], and there is no bounds check.
     */
    public int getIqItem(int position) {
        if (stateFrame == null) {
            return -1;
        }
        return (stateFrame[position + 10]) & 0xff;
    }

    public int getIqItem(int position, byte[] state) {
        if (state == null) {
            return -1;
        }
        return (state[position + 10]) & 0xff;
    }

    /**
     * Formats single-byte counters from offsets 17–22 and a 16-bit EV from bytes 24 and 25, low
     * byte first; bytes 0x10 and 0x01 give 16 | 256 = 272. The frame needs at least 26 bytes.
     */
    public String getDebugText(byte[] state) {
        if (state == null) {
            return "无数据";
        } else {
            StringBuffer buffer = new StringBuffer();
            buffer.append("当前大小 " + (state[21] & 0xff) + " KB" + "\n");
            buffer.append("读取耗时 " + (state[17] & 0xff) + " ms" + "\n");
            buffer.append("读取帧率 " + (state[18] & 0xff) + " Fps" + "\n");
            buffer.append("解码耗时 " + (state[19] & 0xff) + " ms" + "\n");
            buffer.append("显示耗时 " + (state[22] & 0xff) + " ms" + "\n");
            buffer.append("显示帧率 " + (state[20] & 0xff) + " Fps" + "\n");
            int ev = ((state[24] & 0xff) | ((state[25] & 0xff) << 8));
            buffer.append("   EV    " + ev + "\n");

            return buffer.toString();
        }
    }

    public String getDebugText() {
        if (stateFrame == null) {
            return "无数据";
        } else {
            return getDebugText(stateFrame);
        }
    }

    /**
     * Rereads the stored frame on every call, so cam_mode_state only matches the frame as of the
     * last getter call.
     */
    public boolean isCam_mode_state() {
        if (stateFrame == null) {
            return false;
        }
        cam_mode_state = isCam_mode_state(stateFrame);
        return cam_mode_state;
    }

    /**
     * Only the exact value 1 counts as set, so 2 or -1 read as false; like the other boolean array
     * readers, this does not null-check state.
     */
    public boolean isCam_mode_state(byte[] state) {
        return state[0] == 1;
    }

    public boolean isCam_flip_state() {
        if (stateFrame == null) {
            return false;
        }
        cam_flip_state = isCam_flip_state(stateFrame);
        return cam_flip_state;
    }

    public boolean isCam_flip_state(byte[] state) {
        return state[5] == 1;
    }

    public boolean isCam_mirror_state() {
        if (stateFrame == null) {
            return false;
        }
        cam_mirror_state = isCam_mirror_state(stateFrame);
        return cam_mirror_state;
    }

    public boolean isCam_mirror_state(byte[] state) {
        return state[4] == 1;
    }


    public boolean isCam_rec_state() {
        if (stateFrame == null) {
            return false;
        }
        cam_rec_state = isCam_rec_state(stateFrame);
        return cam_rec_state;
    }

    public boolean isCam_rec_state(byte[] state) {
        return state[1] == 1;
    }

    public boolean isCam_lock_state() {
        if (stateFrame == null) {
            return false;
        }
        cam_lock_state = isCam_lock_state(stateFrame);
        return cam_lock_state;
    }

    public boolean isCam_lock_state(byte[] state) {
        return state[6] == 1;
    }

    public boolean isCam_mute_state() {
        if (stateFrame == null) {
            return false;
        }
        cam_mute_state = isCam_mute_state(stateFrame);
        return cam_mute_state;
    }

    public boolean isCam_mute_state(byte[] state) {
        return state[2] == 1;
    }

    public boolean isCam_sd_state() {
        if (stateFrame == null) {
            return false;
        }

        return isCam_sd_state(stateFrame);
    }

    /**
     * Stores the signed byte 3 in sd_state as a side effect, and any non-zero value, including a
     * negative one, counts as a card present.
     */
    public boolean isCam_sd_state(byte[] state) {
        sd_state = state[3];
        return sd_state != 0;
    }

    public boolean isCam_tf_cu_state() {
        if (stateFrame == null) {
            return false;
        }

        return isCam_tf_cu_state(stateFrame);
    }

    /**
     * True only for card codes 2 or 3; it also overwrites sd_state, so that field holds whichever
     * frame was read last.
     */
    public boolean isCam_tf_cu_state(byte[] state) {
        if (state == null) {
            return false;
        }

        sd_state = state[3];
        return sd_state == 2 || sd_state == 3;
    }

    public int getBackState() {
        if (stateFrame == null) {
            return -1;
        } else {
            backState = getBackState(stateFrame);
        }
        return backState;
    }

    /**
     * Byte 8 is returned unmasked, so values run from -128 to 127.
     */
    public int getBackState(byte[] state) {
        if (state == null) {
            return -1;
        } else {
            return state[8];
        }
    }

    public int getBackDuration() {
        if (stateFrame == null) {
            return -1;
        } else {
            currentPlayDuration = getBackDuration(stateFrame);
        }
        return currentPlayDuration;
    }

    /**
     * Masking turns byte 0xC8 into 200 instead of -56.
     */
    public int getBackDuration(byte[] state) {
        if (state == null) {
            return -1;
        } else {
            return (state[9] & 0xff);
        }
    }

    public int getBackDuration122() {
        if (stateFrame == null) {
            return -1;
        } else {
            currentPlayDuration = getBackDuration122(stateFrame);
        }
        return currentPlayDuration;
    }

    public int getBackDuration122(byte[] state) {
        if (state == null) {
            return -1;
        } else {
            return CameraStateUtil.byte2Short(state, 18, 19);
        }
    }

    public int getVideoDuration() {
        if (stateFrame == null) {
            return -1;
        } else {
            videoDuration = getVideoDuration(stateFrame);
        }
        return videoDuration;
    }

    public int getVideoDuration(byte[] state) {
        if (state == null) {
            return -1;
        } else {
            return state[16] & 0xff;
        }
    }

    public int getWifiState() {
        if (stateFrame == null) {
            return -1;
        } else {
            return getWifiState(stateFrame);
        }
    }

    public int getWifiState(byte[] state) {
        if (state == null) {
            return -1;
        } else {
            wifi_state = state[17] & 0xff;
            return wifi_state;
        }
    }

    /**
     * The no-frame default is 1, not -1, so a missing frame reads as preview model 1.
     */
    public int getPreviewModel() {
        if (stateFrame == null) {
            return 1;
        } else {
            return getPreviewModel(stateFrame);
        }
    }

    public int getPreviewModel(byte[] state) {
        if (state == null) {
            return 1;
        } else {
            return state[7] & 0xff;
        }
    }


    /**
     * 视频是否正在回放
     */
    public boolean isBackPlaying() {
        // False while no frame is stored, because getBackState then returns -1.
        return getBackState() == 1;
    }

    /**
     * Copies bytes 28–43 of the stored frame into deviceVersion and turns each byte into one char,
     * so the frame must hold at least 44 bytes. Zero bytes stay in the string as NUL chars, and
     * bytes above 0x7F are sign-extended, e.g. 0xE4 becomes U+FFE4.
     */
    public String getFvVersion() {
        if (deviceVersion == null) {
            deviceVersion = new byte[16];
        }
        if (stateFrame == null) {
            return "";
        } else {
            System.arraycopy(stateFrame, 28, deviceVersion, 0, deviceVersion.length);
            StringBuffer buffer = new StringBuffer();
            for (byte it : deviceVersion) {
                buffer.append("" + (char) it);
            }
            return buffer.toString();
        }
    }

    public byte[] getStateFrame() {
        return stateFrame;
    }

    /**
     * Keeps the array reference itself, so later changes to its contents show up in every getter.
     */
    public void setStateFrame(byte[] stateFrame) {
        this.stateFrame = stateFrame;
    }

    public void print() {
        Log.d("camdebug", toString());
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(" 回放:" + isCam_mode_state())
                .append(" 录像:" + isCam_rec_state())
                .append(" 加锁:" + isCam_lock_state())
                .append(" 录音中:" + isCam_mute_state())
                .append(" 翻转:" + isCam_flip_state())
                .append(" 镜像:" + isCam_mirror_state())
                .append(" 是否插了SD卡:" + isCam_sd_state())
                .append(" 是否需要格式化:" + isCam_tf_cu_state())
                .append("录像状态:" + getBackState())
                .append("回放状态当前时长_旧:" + getBackDuration())
                .append("回放状态当前时长:" + getBackDuration122())
                .append("录像时长:" + getVideoDuration())
                .append("WIFI状态:" + getWifiState())
        ;
        return buffer.toString();
    }

    /**
     * Returns true at the first reader whose value differs between state and the stored frame;
     * state must be non-null. With no stored frame, the IQ loop always reports a change once
     * reached, since getIqItem(i) gives -1 while the masked value from state is 0–255.
     */
    public boolean isMainStateChange(byte[] state) {
        if (isCam_mode_state(state) != isCam_mode_state()) {
            return true;
        }
        if (isCam_rec_state(state) != isCam_rec_state()) {
            return true;
        }
        if (isCam_lock_state(state) != isCam_lock_state()) {
            return true;
        }
        if (isCam_mute_state(state) != isCam_mute_state()) {
            return true;
        }
        // Both calls write sd_state, and the second leaves it holding the stored frame's code.
        if (isCam_sd_state(state) != isCam_sd_state()) {
            return true;
        }
        if (getBackState(state) != getBackState()) {
            return true;
        }
        if (getBackDuration(state) != getBackDuration()) {
            return true;
        }
        if (getBackDuration122(state) != getBackDuration122()) {
            return true;
        }
        if (isCam_flip_state(state) != isCam_flip_state()) {
            return true;
        }
        if (isCam_mirror_state(state) != isCam_mirror_state()) {
            return true;
        }
        for (int i = 0; i < 6; i++) {
            if (getIqItem(i) != getIqItem(i, state)) {
                return true;
            }
        }
        if (getVideoDuration(state) != getVideoDuration()) {
            return true;
        }
        if (getPreviewModel(state) != getPreviewModel()) {
            return true;
        }
        if (getWifiState(state) != getWifiState()) {
            return true;
        }
        return false;
    }
}
