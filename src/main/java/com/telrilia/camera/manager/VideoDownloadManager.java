/*
 * download runs under the instance lock. It opens a device file through CmdManager, reads the
 * file's length, pulls it chunk by chunk into downloadDir and reports progress after each chunk.
 * Any failure deletes the partial file and closes the device file. Clip state (clipBack, clipId)
 * is guarded by clipLock: a start stores the callback and bumps clipId, and an end takes the
 * callback and bumps clipId again. After an end, a worker thread stops recording, finds the newest
 * front video, restarts recording and downloads that file through download. The timed variant's
 * sleeping thread compares clipId to tell whether its clip was already ended.
 */
package com.telrilia.camera.manager;

import com.lorvivan.cameramjpeg.UvcCamera;
import com.telrilia.camera.App;
import com.telrilia.camera.bean.DataPaket;
import com.telrilia.camera.iface.IProgressBack;
import com.telrilia.camera.iface.ISmallVideoBack;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies files from the camera's card to a local folder (in 16384-byte chunks, param2 = chunk index), one file at
 * a time, and cuts small video clips: a clip starts a new recording segment and ends by closing it, then the
 * segment is copied and its local path handed to the clip's callback.
 */
public class VideoDownloadManager {
    private static final int CHUNK = 16384;
    private static VideoDownloadManager instance;

    /**
     * After setDownloadDir this always ends in '/', so file names are appended directly. It is
     * volatile so worker threads see a folder changed elsewhere.
     */
    private volatile String downloadDir = App.ROOT_PATH + "VIDEO/";
    private final Object clipLock = new Object();
    private ISmallVideoBack clipBack;
    /**
     * Bumped on every start and every end, so a timer holding an older value knows its clip is
     * over.
     */
    private int clipId;

    public static synchronized VideoDownloadManager getInstance() {
        if (instance == null) {
            instance = new VideoDownloadManager();
        }
        return instance;
    }

    public void setDownloadDir(String dir) {
        // Adds the trailing slash when it is missing: "a/b" becomes "a/b/". A null dir throws.
        downloadDir = dir.endsWith("/") ? dir : dir + "/";
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    /**
     * Copies a camera file to the download folder on a worker thread. A file already there answers
     * onFail(DOWNLOAD_FILE_ERROR_FILE_EXIXT, its path).
     */
    public void downloadFileThread(final String fileName, final int fileType, final IProgressBack callback) {
        // Each download gets its own thread, and the callbacks arrive on it. Concurrent calls
        // queue on the instance lock of download.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(fileName, fileType, callback);
            }
        }, "download").start();
    }

    private synchronized void download(String fileName, int fileType, IProgressBack callback) {
        String path = downloadDir + fileName;
        File file = new File(path);
        // An existing file is never overwritten; its path goes back as the message.
        if (file.exists()) {
            callback.onFail(Cmd_Const.DOWNLOAD_FILE_ERROR_FILE_EXIXT, path);
            return;
        }
        CmdManager cmd = CmdManager.getInstance();
        // Rear videos (FILE_TYPE_VIDEO_AFTER) are opened with the front type; any other type is
        // passed unchanged.
        int type = fileType == Cmd_Const.FILE_TYPE_VIDEO_AFTER ? Cmd_Const.FILE_TYPE_VIDEO_FRONT : fileType;
        if (!cmd.openReadFile(type, fileName)) {
            callback.onFail(Cmd_Const.DOWNLOAD_FILE_ERROR_DOWNLOAD_FAIL, "open " + fileName + " failed");
            return;
        }
        FileOutputStream out;
        try {
            // Creates the folder on first use. If the folder cannot be made, the stream fails to
            // open and ends in the catch below.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
        } catch (IOException e) {
            cmd.closeReadFile();
            callback.onFail(Cmd_Const.DOWNLOAD_FILE_ERROR_OPEN_FAIL, path + " " + e.getMessage());
            return;
        }
        try {
            int length = cmd.getReadFileLenght();
            if (length < 0) {
                throw new IOException("no length of " + fileName);
            }
            // Rounds up. Example: a length of 40000 gives (40000 + 16383) / 16384 = 3 chunks, the
            // last of 40000 - 2 * 16384 = 7232 bytes. A length of 0 gives no chunks and an empty
            // file.
            int count = (length + CHUNK - 1) / CHUNK;
            for (int i = 0; i < count; i++) {
                int len = Math.min(CHUNK, length - i * CHUNK);
                DataPaket paket = cmd.getFileData(i, len);
                if (paket == null) {
                    throw new IOException("chunk " + i + " of " + fileName + " failed");
                }
                // Only the first len bytes of each packet are written, so the file ends at exactly
                // length bytes.
                out.write(paket.data, 0, len);
                // Progress is the percentage of chunks done: after chunk 1 of 3 it reports 33.3.
                callback.onProgress((i + 1) * 100f / count);
            }
            out.close();
            cmd.closeReadFile();
            LogUtils.d("download", path + " " + length);
            callback.onSuccess(path);
        } catch (IOException e) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            // Removes the partial file, so a retry is not refused as an existing file.
            file.delete();
            cmd.closeReadFile();
            callback.onFail(Cmd_Const.DOWNLOAD_FILE_ERROR_DOWNLOAD_FAIL, e.getMessage());
        }
    }

    /**
     * Starts a clip: the segment being recorded closes and a new one starts with the clip.
     */
    public boolean startSmallVideo(ISmallVideoBack callBack) {
        synchronized (clipLock) {
            CmdManager cmd = CmdManager.getInstance();
            // Only one clip runs at a time. A second start fails with SMALL_VIDEO_RECORDING and
            // leaves the first clip running.
            if (clipBack != null) {
                callBack.fail(Cmd_Const.SMALL_VIDEO_RECORDING, "a clip is being recorded");
                return false;
            }
            if (!UvcCamera.getInstance().isInit()) {
                callBack.fail(Cmd_Const.SMALL_VIDEO_CMD_UNINIT, UvcCamera.getInstance().cmd_fd_error);
                return false;
            }
            if (!cmd.getCurrentState().isCam_sd_state()) {
                callBack.fail(Cmd_Const.SMALL_VIDEO_OTHER, "no TF card");
                return false;
            }
            // The result of the stop is not checked; only the START_RECORD result decides whether
            // the clip starts.
            cmd.recToggle(Cmd_Const.STOP_RECORD);
            if (!cmd.recToggle(Cmd_Const.START_RECORD)) {
                callBack.fail(Cmd_Const.SMALL_VIDEO_OTHER, "recording did not start");
                return false;
            }
            clipBack = callBack;
            clipId++;
            return true;
        }
    }

    /**
     * A clip of duration seconds, ended by itself; it must fit in one recording segment.
     */
    public boolean startSmallVideo(final long duration, ISmallVideoBack callBack) {
        // The device's segment length in minutes, turned into seconds: 3 gives 180. A value of 0
        // or less skips the upper check below.
        int max = CmdManager.getInstance().getCurrentState().getVideoDuration() * 60;
        if (duration < 1) {
            callBack.fail(Cmd_Const.SMALL_VIDEO_DURATION_TOO_SMALL, "duration " + duration);
            return false;
        }
        if (max > 0 && duration > max) {
            callBack.fail(Cmd_Const.SMALL_VIDEO_DURATION_TOO_LONG, "duration " + duration + " > " + max);
            return false;
        }
        // Runs the checks and the recording restart. Any failure has already been reported to the
        // callback there.
        if (!startSmallVideo(callBack)) {
            return false;
        }
        final int id;
        synchronized (clipLock) {
            // Remembers this clip's id, so the timer can tell later whether the clip is still the
            // current one.
            id = clipId;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(duration * 1000);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (clipLock) {
                    // If the clip was ended by hand, or a new one started, clipId has moved on and
                    // the timer does nothing.
                    if (clipId != id) {
                        return;
                    }
                }
                endSmallVideo();
            }
        }, "small-video").start();
        return true;
    }

    /**
     * A clip of duration seconds; checkDevice first checks the recorder and its firmware (CmdManager).
     */
    public boolean recordSmallVideo(boolean checkDevice, long duration, ISmallVideoBack callBack) {
        if (checkDevice) {
            return CmdManager.getInstance().recordSmallVideo(duration, callBack);
        }
        return startSmallVideo(duration, callBack);
    }

    /**
     * Ends the clip; its callback gets the clip's local path, or a Cmd_Const.SMALL_VIDEO_* code.
     * False when no clip is being recorded: there is no callback to tell.
     */
    public boolean endSmallVideo() {
        final ISmallVideoBack callBack;
        // Taking and clearing the callback under the lock lets only one end claim a clip. Bumping
        // clipId also stops its timer.
        synchronized (clipLock) {
            callBack = clipBack;
            clipBack = null;
            clipId++;
        }
        if (callBack == null) {
            return false;
        }
        // The stop, search and download run on their own thread, so endSmallVideo returns at once,
        // including when the timer thread calls it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                finishClip(callBack);
            }
        }, "small-video").start();
        return true;
    }

    private void finishClip(final ISmallVideoBack callBack) {
        CmdManager cmd = CmdManager.getInstance();
        // If the device stopped recording during the clip, the segment the clip started is no
        // longer running, so nothing is fetched.
        if (!cmd.getCurrentState().isCam_rec_state()) {
            callBack.fail(Cmd_Const.SMALL_VIDEO_RECORD_STOP, "recording stopped during the clip");
            return;
        }
        if (!cmd.recToggle(Cmd_Const.STOP_RECORD)) {
            callBack.fail(Cmd_Const.SMALL_VIDEO_CMD_UNINIT, UvcCamera.getInstance().cmd_fd_error);
            return;
        }
        // The newest front file is read after the stop and before recording restarts, so it names
        // the segment just closed.
        String name = newestFrontVideo(cmd);
        // Recording restarts whether or not a file was found; the result of the restart is not
        // checked.
        cmd.recToggle(Cmd_Const.START_RECORD);
        if (name == null) {
            callBack.fail(Cmd_Const.SMALL_VIDEO_OTHER, "no clip on the card");
            return;
        }
        // Called directly rather than through downloadFileThread, because this is already a worker
        // thread. It waits for any other download holding the instance lock.
        download(name, Cmd_Const.FILE_TYPE_VIDEO_FRONT, new IProgressBack() {
            @Override
            public void onSuccess(String path) {
                callBack.success(path);
            }

            @Override
            public void onFail(int code, String msg) {
                // Maps download codes to clip codes: an existing file and an open failure keep
                // their meaning, and anything else becomes SMALL_VIDEO_DOWNLOAD_FAIL.
                int clipCode = code == Cmd_Const.DOWNLOAD_FILE_ERROR_FILE_EXIXT ? Cmd_Const.SMALL_VIDEO_FILE_EXIXT
                        : code == Cmd_Const.DOWNLOAD_FILE_ERROR_OPEN_FAIL ? Cmd_Const.SMALL_VIDEO_OPEN_FAIL
                        : Cmd_Const.SMALL_VIDEO_DOWNLOAD_FAIL;
                callBack.fail(clipCode, msg);
            }

            @Override
            public void onProgress(float progress) {
                callBack.downloadProgress(progress);
            }
        });
    }

    private String newestFrontVideo(CmdManager cmd) {
        try {
            String pair = cmd.getFileNewest();
            // The reply is read as front|rear. The part before '|' is the front name, and the text
            // "null" means there is no front file.
            String front = pair.substring(0, pair.indexOf('|'));
            return "null".equals(front) ? null : front;
        } catch (StringIndexOutOfBoundsException e) {
            // a reply without a front name can't be split: read the front list
            return cmd.getFileCount(Cmd_Const.FILE_TYPE_VIDEO_FRONT, 0) > 0 ? cmd.getFileName(Cmd_Const.FILE_TYPE_VIDEO_FRONT, 0) : null;
        }
    }
}
