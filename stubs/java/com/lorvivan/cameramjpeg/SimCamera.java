/*
 * command dispatches each opcode and hands the one-byte getters and setters to setting; most
 * successes return max(1, n), while a few return a fixed 1 or a byte count. Listing takes two
 * steps: 0x05 stores the type and channel it counted, and 0x06 and 0x07 then read the list that
 * selection names. A file's bytes are made only when first needed: content builds a video frame by
 * frame and caches both the data and the frame start offsets that playbackFrames slices, while
 * size estimates a video not yet built at 106 bytes a frame plus 20 per IDR second, so a 60-second
 * video reports 900 × 106 + 60 × 20 = 96,600 bytes. tick must be called repeatedly: each call
 * advances playMs by at most 1000 ms and closes the recording segment once segMinutes have passed.
 * A firmware image goes in by open with how 233, then chunks through 0x54, then 0x53 to seal
 * upgradeFile, then 0x55 to check it; with param2 set to 1 that sets reboot, and
 * restartWithUpgrade then adopts the image's version.
 */
package com.lorvivan.cameramjpeg;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.telrilia.camera.util.Cmd_Const;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Stand-in for the USB dash camera itself, the hardware behind the maker's driver (UvcCamera): one simulated camera
 * with its state, settings, clock and card, answering the driver's commands (flag, opcode, param2, param3, buffer).
 * Replies go into the buffer (ints little-endian, strings NUL-padded); a result above 0 is success, 0 a refusal.
 * Files: lists by type (0 video, 1 locked, 3 photo) and channel (0 front "ch0_", 1 rear "ch1_"), newest first;
 * locked videos and photos of both cameras are kept in the channel 0 list, where the app reads them.
 * A video's bytes are the stream it recorded: H.264-like Annex-B access units at FPS frames a second, an IDR every
 * second headed by a stand-in SPS (00 00 00 01 67 42 00 1F, then width and height as 16-bit big-endian numbers)
 * and PPS; each slice carries the picture's Y, U, V levels. A photo is a JPEG. Reads and writes go in 16384-byte
 * chunks, param2 being the chunk index. A firmware image is accepted when its first 16 bytes hold a version of the
 * same model (e.g. "SM_v2.2.4_1080P" for "SM_v2.2.3_1080P"); the camera then restarts running that version.
 * Not thread-safe: UvcCamera calls it under its lock.
 */
final class SimCamera {
    static final int FPS = 15;
    static final int CHUNK = 16384;
    static final int WIDTH = 1920, HEIGHT = 1080;
    static final int PCM_BLOCK = 640;
    static final int FRAME_SIZE = 512;
    private static final int SEEDED_VIDEOS = 600;

    static final class SimFile {
        final String name;
        int type;
        final int channel;
        final int dur;
        final int picture;
        final boolean audio;
        byte[] data;
        int[] frames;

        SimFile(String name, int type, int channel, int dur, int picture, boolean audio) {
            this.name = name;
            this.type = type;
            this.channel = channel;
            this.dur = dur;
            this.picture = picture;
            this.audio = audio;
        }
    }

    final String profile;
    String version;
    int versionCode;
    final String versionName = "sim.dvr_871_gps_speaker";
    final boolean doubleCam, wifiCam;

    int mode, rec, mic = 1, sd = 1, mirror, flip, lock, previewModel = 1, backState, wifi;
    final int[] iq = {128, 50, 50, 50, 50, 50};
    int segMinutes = 1, gsensor = 2, timelapse, volume = 5, lowVolt = 1, parkMon, speed;
    int parkHour = 22, parkMin, parkDuration = 12, parkEnable;
    final byte[] uid = new byte[16];
    byte[] uuid = new byte[16];
    byte[] keyStore = new byte[0];
    String wifiName, wifiPwd = "12345678";
    int vendor = 616;
    long clockOffset, recStart, lastTick;

    @SuppressWarnings("unchecked")
    private final ArrayList<SimFile>[][] lists = new ArrayList[4][2];
    private int selType, selChannel;
    SimFile playing;
    long playMs;
    private int nextFrame;
    private long pcmSample, pcmMs;
    private SimFile readFile;
    private byte[] writeBuf;
    private int writeLen;
    private byte[] upgradeFile;
    boolean powerOff, reboot;

    SimCamera(String profile) {
        this.profile = profile;
        doubleCam = "double".equals(profile);
        wifiCam = "wifi".equals(profile);
        if ("old".equals(profile)) {
            setVersion("SM_v1.1.1_1080P");
        } else {
            setVersion(doubleCam ? "SM_v2.2.3_10D" : wifiCam ? "SM_v2.2.3_10W" : "SM_v2.2.3_1080P");
        }
        new Random(profile.hashCode()).nextBytes(uid);
        wifiName = String.format(Locale.US, "SIM_DVR_%02X%02X", uid[0] & 0xff, uid[1] & 0xff);
        for (int t = 0; t < 4; t++) {
            lists[t][0] = new ArrayList<>();
            lists[t][1] = new ArrayList<>();
        }
        long end = System.currentTimeMillis() - 3600 * 1000L;
        for (int i = 0; i < 4; i++) {
            addPhoto(0, end - (4 - i) * 7200 * 1000L, true);
        }
        for (int i = 0; i < SEEDED_VIDEOS; i++, end -= 60 * 1000L) {
            addVideo(i % 200 == 0 ? 1 : 0, end, 60, true, false);
        }
    }

    private void setVersion(String v) {
        version = v;
        int idx = v.indexOf("_v");
        versionCode = Integer.parseInt(v.substring(idx + 2, idx + 7).replace(".", ""));
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private String stamp(long ms) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(ms));
    }

    private String fileName(int channel, long end, int dur, String ext) {
        String e = stamp(end);
        if (wifiCam) {
            return "ch" + channel + "_" + e + "_" + String.format(Locale.US, "%03d", dur) + ext;
        }
        return "ch" + channel + "_" + stamp(end - dur * 1000L) + "_" + e + ext;
    }

    /**
     * A video of the front camera, and of the rear one on a double camera; newest first.
     */
    private void addVideo(int type, long end, int dur, boolean audio, boolean atFront) {
        int picture = (int) (end / 1000 - dur);
        for (int ch = 0; ch < (doubleCam ? 2 : 1); ch++) {
            SimFile f = new SimFile(fileName(ch, end, dur, ".mp4"), type, ch, dur, picture, audio);
            home(type, ch).add(atFront ? 0 : home(type, ch).size(), f);
        }
    }

    private void addPhoto(int channel, long time, boolean atFront) {
        SimFile f = new SimFile(fileName(channel, time, 0, ".jpg"), 3, channel, 0, (int) (time / 1000), false);
        home(3, channel).add(atFront ? 0 : home(3, channel).size(), f);
    }

    /** The list a file of that type and channel is kept in. */
    private ArrayList<SimFile> home(int type, int channel) {
        return lists[type][type == 0 ? channel : 0];
    }

    private boolean cardReady() {
        return sd == 1;
    }

    private SimFile find(int type, String name) {
        for (int t = 0; t < 4; t++) {
            if (type >= 0 && type <= 3 && t != type) {
                continue;
            }
            for (ArrayList<SimFile> list : lists[t]) {
                for (SimFile f : list) {
                    if (f.name.equals(name)) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    private ArrayList<SimFile> selected(int type) {
        return selectedOrNull(type, type == selType ? selChannel : 0);
    }

    /**
     * Closes the segment being recorded into the video list (the lock list when locked).
     */
    private void closeSegment() {
        int dur = (int) Math.max(1, (System.currentTimeMillis() - recStart + 500) / 1000);
        addVideo(lock == 1 ? 1 : 0, now(), dur, mic == 1, true);
        lock = 0;
    }

    private void stopPlay() {
        playing = null;
        backState = 0;
        playMs = 0;
    }

    /**
     * Time passes: the playing file moves on, and a recording closes a segment every segMinutes.
     */
    void tick(long realNow) {
        long d = lastTick == 0 ? 0 : Math.min(realNow - lastTick, 1000);
        lastTick = realNow;
        if (playing != null && backState == 1) {
            playMs += d;
            if (playMs >= playing.dur * 1000L) {
                playMs = playing.dur * 1000L;
                backState = 0;
            }
        }
        if (rec == 1 && realNow - recStart >= segMinutes * 60000L) {
            closeSegment();
            recStart = realNow;
        }
    }

    byte[] stateFrame() {
        byte[] f = new byte[FRAME_SIZE];
        int pos = (int) (playMs / 1000);
        int[] v = {mode, rec, mic, sd, mirror, flip, lock, previewModel, backState, pos & 0xff};
        for (int i = 0; i < v.length; i++) {
            f[i] = (byte) v[i];
        }
        for (int i = 0; i < 6; i++) {
            f[10 + i] = (byte) iq[i];
        }
        f[16] = (byte) segMinutes;
        f[17] = (byte) wifi;
        f[18] = (byte) pos;
        f[19] = (byte) (pos >> 8);
        byte[] vb = version.getBytes();
        System.arraycopy(vb, 0, f, 28, Math.min(16, vb.length));
        return f;
    }

    /**
     * One command; n is the usable length of buf.
     */
    int command(int bcmd, int p2, int p3, byte[] b, int n) {
        int ok = Math.max(1, n);
        switch (bcmd) {
            case 0x01:
                if (p2 == 1) {
                    if (rec == 1) {
                        closeSegment();
                        rec = 0;
                    }
                } else {
                    stopPlay();
                }
                mode = p2 == 1 ? 1 : 0;
                return ok;
            case 0x05:
                if (!cardReady() || selectedOrNull(p2, p3) == null) {
                    return 0;
                }
                selType = p2;
                selChannel = p3;
                putInt(b, 0, n, selected(p2).size());
                return ok;
            case 0x06:
                return names(p2, p3, b, n);
            case 0x07: {
                ArrayList<SimFile> list = selected(p2);
                if (!cardReady() || list == null || p3 < 0 || p3 >= list.size()) {
                    return 0;
                }
                SimFile f = list.get(p3);
                putInt(b, 0, n, 1080);
                putInt(b, 4, n, f.type == 3 ? 0 : FPS);
                putInt(b, 8, n, f.dur);
                putInt(b, 12, n, size(f));
                return ok;
            }
            case 0x08: {
                SimFile f = find(p2, str(b, n));
                if (mode != 1 || !cardReady() || f == null || f.type == 3) {
                    return 0;
                }
                playing = f;
                backState = 1;
                playMs = 0;
                nextFrame = 0;
                pcmMs = 0;
                return ok;
            }
            case 0x09:
                if (playing == null || backState != 1) {
                    return 0;
                }
                backState = 2;
                return ok;
            case 0x0A:
                stopPlay();
                return ok;
            case 0x0C:
                if (playing == null || backState != 2) {
                    return 0;
                }
                backState = 1;
                return ok;
            case 0x10:
                if (p2 <= 0) {
                    return 0;
                }
                segMinutes = p2;
                return ok;
            case 0x14:
                if (!cardReady() || mode != 0) {
                    return 0;
                }
                addPhoto(previewChannel(), now(), true);
                return ok;
            case Cmd_Const.START_RECORD:
                if (!cardReady() || mode != 0) {
                    return 0;
                }
                if (rec == 0) {
                    rec = 1;
                    recStart = System.currentTimeMillis();
                }
                return ok;
            case Cmd_Const.STOP_RECORD:
                if (rec == 1) {
                    closeSegment();
                    rec = 0;
                }
                return ok;
            case 0x17:
                if (p3 == 0xAA) {
                    powerOff = true;
                } else {
                    mic = p2 == 1 ? 1 : 0;
                }
                return ok;
            case 0x18:
                if (sd == 0) {
                    return 0;
                }
                for (ArrayList<SimFile>[] t : lists) {
                    t[0].clear();
                    t[1].clear();
                }
                rec = 0;
                lock = 0;
                stopPlay();
                sd = 1;
                return ok;
            case 0x1C:
                if (n < 12) {
                    return 0;
                }
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.set(u16(b, 0), u16(b, 2) - 1, u16(b, 4), u16(b, 6), u16(b, 8), u16(b, 10));
                clockOffset = cal.getTimeInMillis() - System.currentTimeMillis();
                return ok;
            case 0x21: {
                SimFile f = find(p2, str(b, n));
                if (!cardReady() || f == null) {
                    return 0;
                }
                home(f.type, f.channel).remove(f);
                if (f == playing) {
                    stopPlay();
                }
                return ok;
            }
            case 0x32:
                if (playing == null || n < 4) {
                    return 0;
                }
                playMs = Math.max(0, Math.min(getInt(b, 0), playing.dur)) * 1000L;
                nextFrame = (int) (playMs / 1000) * FPS;
                pcmMs = playMs;
                return ok;
            case 0x48:
                return lock(p2);
            case 0x49:
                putStr(b, 0, n, version);
                return ok;
            case 0x50:
                return open(p2, p3, str(b, n));
            case 0x51:
                if (readFile == null) {
                    return 0;
                }
                putInt(b, 0, n, size(readFile));
                return ok;
            case 0x52: {
                byte[] data = readFile == null ? null : content(readFile);
                long off = (long) p2 * CHUNK;
                if (data == null || p2 < 0 || off >= data.length) {
                    return 0;
                }
                int len = (int) Math.min(n, data.length - off);
                System.arraycopy(data, (int) off, b, 0, len);
                return Math.max(1, len);
            }
            case 0x53:
                if (writeBuf != null) {
                    upgradeFile = Arrays.copyOf(writeBuf, writeLen);
                    writeBuf = null;
                }
                readFile = null;
                return 1;
            case 0x54: {
                long off = (long) p2 * CHUNK;
                if (writeBuf == null || p2 < 0 || off + n > Integer.MAX_VALUE) {
                    return 0;
                }
                if (off + n > writeBuf.length) {
                    writeBuf = Arrays.copyOf(writeBuf, (int) Math.max(off + n, writeBuf.length * 2L));
                }
                System.arraycopy(b, 0, writeBuf, (int) off, n);
                writeLen = (int) Math.max(writeLen, off + n);
                return n;
            }
            case 0x55: {
                int code = checkUpgrade();
                if (p2 == 1 && code == Cmd_Const.DEV_FILE_CHECK_SUCCESS) {
                    code = Cmd_Const.DEV_UPGRADE_START;
                    reboot = true;
                }
                putInt(b, 0, n, code);
                return ok;
            }
            case 0x90:
                putBytes(b, n, keyStore);
                return ok;
            case 0x91:
                keyStore = Arrays.copyOf(b, Math.min(64, n));
                return ok;
            case 0x92:
                putBytes(b, n, uuid);
                return ok;
            case 0x93:
                uuid = Arrays.copyOf(b, 16);
                return ok;
            case 0x94:
                putInt(b, 0, n, vendor);
                return ok;
            case 0x95:
                vendor = getInt(b, 0);
                return ok;
            case 0xA0:
                if (p3 < 0 || p3 > 5) {
                    return 0;
                }
                iq[p3] = p2 & 0xff;
                return ok;
            case 0xA1:
                if (p2 < 0 || p2 > 2 || (p2 == 2 && !doubleCam)) {
                    return 0;
                }
                previewModel = p2;
                return ok;
            case 0xA2:
                putBytes(b, n, uid);
                return ok;
            case 0xA3:
                putInt(b, 0, n, versionCode);
                putStr(b, 4, n, versionName);
                return ok;
            case 0xB0:
                if (n < 2) {
                    return 0;
                }
                parkHour = b[0];
                parkMin = b[1];
                return ok;
            case 0xB1:
                putBytes(b, n, new byte[]{(byte) parkHour, (byte) parkMin});
                return ok;
            case 0xC0:
                if (!wifiCam) {
                    return 0;
                }
                wifi = p2 == 1 ? 1 : 0;
                return ok;
            case 0xC1:
                putStr(b, 0, Math.min(n, 32), wifiName);
                putStr(b, 32, n, wifiPwd);
                return ok;
            case 0x38:
                speed = n > 1 ? parseSpeed(str(b, n)) : p2;
                return ok;
            default:
                return setting(bcmd, p2, b, n, ok);
        }
    }

    /**
     * The one-byte settings: a getter writes b[0], a setter stores param2.
     */
    private int setting(int bcmd, int p2, byte[] b, int n, int ok) {
        int value;
        switch (bcmd) {
            case 0x33: value = gsensor; break;
            case 0x35: value = timelapse; break;
            case 0x83: value = volume; break;
            case 0xD0: value = lowVolt; break;
            case 0xD2: value = parkMon; break;
            case 0xB3: value = parkDuration; break;
            case 0xB5: value = parkEnable; break;
            case 0x34: gsensor = p2; return ok;
            case 0x36: timelapse = p2; return ok;
            case 0x84: volume = p2; return ok;
            case 0xD1: lowVolt = p2; return ok;
            case 0xD3: parkMon = p2; return ok;
            case 0xB2: parkDuration = p2; return ok;
            case 0xB4: parkEnable = p2 == 1 ? 1 : 0; return ok;
            case 0x37: return ok; // the LED: nothing shows it
            case 0x45: flip = p2 == 1 ? 1 : 0; return ok;
            case 0x46: mirror = p2 == 1 ? 1 : 0; return ok;
            default: return 0;
        }
        putBytes(b, n, new byte[]{(byte) value});
        return ok;
    }

    private ArrayList<SimFile> selectedOrNull(int type, int channel) {
        if (type < 0 || type > 3 || type == 2 || channel < 0 || channel > 1) {
            return null;
        }
        return lists[type][channel];
    }

    /**
     * Names from index start of the list chosen by the last count (type 4: the newest front and rear video).
     */
    private int names(int type, int start, byte[] b, int n) {
        if (!cardReady()) {
            return 0;
        }
        if (type == 4) {
            for (int ch = 0; ch < 2; ch++) {
                if (!lists[0][ch].isEmpty()) {
                    putStr(b, ch * 64, Math.min(n, ch * 64 + 64), lists[0][ch].get(0).name);
                }
            }
            return lists[0][0].isEmpty() ? 0 : Math.max(1, n);
        }
        ArrayList<SimFile> list = selected(type);
        if (list == null || start < 0 || start >= list.size()) {
            return 0;
        }
        for (int i = 0; i < n / 64 && start + i < list.size(); i++) {
            putStr(b, i * 64, i * 64 + 64, list.get(start + i).name);
        }
        return Math.max(1, n);
    }

    /**
     * Mode 0: lock (or unlock) the segment being recorded. Mode 1: move the file being played to the lock list
     * (or back).
     */
    private int lock(int p2) {
        if (mode == 0) {
            if (rec != 1) {
                return 0;
            }
            lock = p2 == 1 ? 1 : 0;
            return 1;
        }
        if (playing == null || playing.type == 3) {
            return 0;
        }
        int to = p2 == 1 ? 1 : 0;
        if (playing.type != to) {
            home(playing.type, playing.channel).remove(playing);
            playing.type = to;
            home(to, playing.channel).add(0, playing);
        }
        return 1;
    }

    private int open(int type, int how, String name) {
        if (!cardReady()) {
            return 0;
        }
        if (how == 233) {
            writeBuf = new byte[CHUNK];
            writeLen = 0;
            return 1;
        }
        readFile = find(type, name);
        return readFile == null ? 0 : 1;
    }

    /**
     * Whether the written file is a firmware of this model, or there is no card.
     */
    private int checkUpgrade() {
        if (!cardReady()) {
            return Cmd_Const.DEV_FILE_CHECK_NOT_DETECTED_TF;
        }
        String v = upgradeVersion();
        int idx = version.indexOf("_v");
        if (v == null || v.length() < idx + 7 || !v.substring(0, idx + 2).equals(version.substring(0, idx + 2))
                || !v.substring(idx + 7).equals(version.substring(idx + 7))
                || !v.substring(idx + 2, idx + 7).matches("\\d\\.\\d\\.\\d")) {
            return Cmd_Const.DEV_FILE_CHECK_FAIL;
        }
        return Cmd_Const.DEV_FILE_CHECK_SUCCESS;
    }

    private String upgradeVersion() {
        if (upgradeFile == null || upgradeFile.length < 16) {
            return null;
        }
        return new String(upgradeFile, 0, 16).trim();
    }

    /**
     * After the restart: the new firmware runs, recording and playback have stopped.
     */
    void restartWithUpgrade() {
        setVersion(upgradeVersion());
        upgradeFile = null;
        rec = 0;
        mode = 0;
        stopPlay();
    }

    /**
     * Powered off or restarted: what ran has stopped; the card keeps its files.
     */
    void powerDown() {
        if (rec == 1) {
            closeSegment();
            rec = 0;
        }
        stopPlay();
        mode = 0;
        readFile = null;
        writeBuf = null;
    }

    /**
     * A file's size; a video's is known from its frame count without making its bytes.
     */
    private int size(SimFile f) {
        if (f.data != null || f.type == 3) {
            return content(f).length;
        }
        int frames = f.dur * FPS;
        return frames * 106 + (frames + FPS - 1) / FPS * 20;
    }

    byte[] content(SimFile f) {
        if (f.data == null) {
            if (f.type == 3) {
                f.data = jpeg(f.picture, f.channel, 1280, 720);
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                f.frames = new int[f.dur * FPS];
                for (int k = 0; k < f.frames.length; k++) {
                    f.frames[k] = out.size();
                    byte[] frame = videoFrame(k, luma(f.picture + k / FPS), f.channel);
                    out.write(frame, 0, frame.length);
                }
                f.data = out.toByteArray();
            }
        }
        return f.data;
    }

    /**
     * The frames of the playing file that are due, at most three at a time.
     */
    void playbackFrames(ArrayList<byte[]> out) {
        if (playing == null || backState != 1) {
            return;
        }
        byte[] data = content(playing);
        int due = Math.min((int) (playMs * FPS / 1000), playing.frames.length - 1);
        for (int i = 0; i < 3 && nextFrame <= due; i++, nextFrame++) {
            int end = nextFrame + 1 < playing.frames.length ? playing.frames[nextFrame + 1] : data.length;
            out.add(Arrays.copyOfRange(data, playing.frames[nextFrame], end));
        }
    }

    /**
     * The next 20 ms of the playing file's sound once the play position has reached it: 16 kHz mono 16-bit PCM, a
     * tone when it was recorded with the mic on.
     */
    byte[] pcmBlock() {
        if (playing == null || backState != 1 || pcmMs > playMs) {
            return null;
        }
        pcmMs += 20;
        byte[] b = new byte[PCM_BLOCK];
        for (int i = 0; i < PCM_BLOCK / 2 && playing.audio; i++, pcmSample++) {
            short s = (short) (3000 * Math.sin(2 * Math.PI * 440 * pcmSample / 16000.0));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    /**
     * A frame of the live picture of the camera in preview (front, or rear when previewModel is 2).
     */
    byte[] liveFrame(int k) {
        int second = (int) (now() / 1000);
        int y = Math.max(16, Math.min(235, luma(second) + iq[0] - 128));
        return videoFrame(k, y, previewChannel());
    }

    /**
     * The camera the preview shows: 1 the rear one (previewModel 2), else 0 the front one.
     */
    int previewChannel() {
        return previewModel == 2 ? 1 : 0;
    }

    private static int luma(int second) {
        return (int) (40 + (second & 0x7fffffffL) * 9 % 160);
    }

    private static byte[] videoFrame(int k, int y, int channel) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (k % FPS == 0) {
            o.write(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1F,
                    (byte) (WIDTH >> 8), (byte) WIDTH, (byte) (HEIGHT >> 8), (byte) HEIGHT}, 0, 12);
            o.write(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80}, 0, 8);
            o.write(new byte[]{0, 0, 0, 1, 0x65}, 0, 5);
        } else {
            o.write(new byte[]{0, 0, 0, 1, 0x41}, 0, 5);
        }
        o.write(y);
        o.write(channel == 0 ? 110 : 160);
        o.write(channel == 0 ? 160 : 110);
        o.write((k >> 7) | 0x80);
        o.write((k & 0x7f) | 0x80);
        for (int i = 0; i < 96; i++) {
            o.write((k + i) | 0x80);
        }
        return o.toByteArray();
    }

    /**
     * A picture as a JPEG: the colour of the camera's Y, U, V levels at that second.
     */
    static byte[] jpeg(int second, int channel, int w, int h) {
        int y = luma(second), u = channel == 0 ? 110 : 160, v = channel == 0 ? 160 : 110;
        int r = clamp(y + 1.402 * (v - 128));
        int g = clamp(y - 0.344 * (u - 128) - 0.714 * (v - 128));
        int bl = clamp(y + 1.772 * (u - 128));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(r, g, bl));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static int clamp(double x) {
        return (int) Math.max(0, Math.min(255, x));
    }

    private static int parseSpeed(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(byte[] b, int n) {
        return new String(b, 0, n).trim();
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static int getInt(byte[] b, int off) {
        return u16(b, off) | (u16(b, off + 2) << 16);
    }

    private static void putInt(byte[] b, int off, int n, int value) {
        for (int i = 0; i < 4 && off + i < n; i++) {
            b[off + i] = (byte) (value >> (8 * i));
        }
    }

    private static void putStr(byte[] b, int off, int end, String s) {
        byte[] sb = s.getBytes();
        for (int i = off; i < end; i++) {
            b[i] = i - off < sb.length ? sb[i - off] : 0;
        }
    }

    private static void putBytes(byte[] b, int n, byte[] value) {
        for (int i = 0; i < n; i++) {
            b[i] = i < value.length ? value[i] : 0;
        }
    }
}
