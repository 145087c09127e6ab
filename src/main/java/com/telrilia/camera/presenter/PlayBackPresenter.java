/*
 * Downloads a file from the recorder into the local JPG directory. It opens the file through
 * CmdManager, reads 16 KB chunks by chunk index and writes each one at a running byte position. An
 * existing local copy skips the download, and any failure removes the partial file so a later
 * attempt starts fresh.
 */
package com.telrilia.camera.presenter;

import com.telrilia.camera.App;
import com.telrilia.camera.base.BasePresenter;
import com.telrilia.camera.bean.DataPaket;
import com.telrilia.camera.bean.FileBean;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.utils.LogUtils;
import com.telrilia.camera.view.activity.PlaybackActivity;
import com.telrilia.camera.view.iface.IPlayBackView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PlayBackPresenter extends BasePresenter<IPlayBackView, PlaybackActivity> {

    public PlayBackPresenter(IPlayBackView iView, PlaybackActivity activity) {
        super(iView, activity);
    }

    public void downloadFile(FileBean item) {
        LogUtils.d("start download time=" + System.currentTimeMillis() + " item.fileName" + item.fileName);
        RandomAccessFile rf = null;
        try {
            String filePath = App.JPG_PATH + item.fileName;
            File f = new File(filePath);
            // An existing file counts as already downloaded, which is why each failure path below
            // deletes the partial file.
            if (f.exists()) {
                LogUtils.e("文件已存在 " + filePath);
                return;
            }
            // Creates an empty file first so the name is taken before the device file is opened;
            // if the open fails, that empty file is deleted.
            f.createNewFile();
            boolean isSuccess = CmdManager.getInstance().openReadFile(item.fileType, item.fileName);
            if (!isSuccess) {
                LogUtils.e("下载文件失败，打开错误 " + item.fileName);
                f.delete();
                return;
            }
            long length = CmdManager.getInstance().getReadFileLenght();
            long length_kb = length / 1024;
            long endDataSize = length % 16384;
            // data is read in chunks of 16 KB
            long count = endDataSize == 0 ? length_kb / 16 : length_kb / 16 + 1;
            LogUtils.d("length_k " + length + " length_kb " + length_kb + " count " + count + " endDataSize " + endDataSize);
            rf = new RandomAccessFile(filePath, "rw");
            long offset = 0;
            long seek = 0;
            while (offset < count) {
                // Every chunk is full size except the last, which takes the remainder when the
                // length is not a whole number of chunks.
                long len = offset < count - 1 || endDataSize == 0 ? 16384 : endDataSize;
                // Offset is passed as a chunk index, not a byte offset.
                DataPaket paket = CmdManager.getInstance().getFileData((int) offset, (int) len);
                if (paket == null) {
                    LogUtils.e("下载失败,获取数据失败");
                    rf.close();
                    CmdManager.getInstance().closeReadFile();
                    f.delete();
                    return;
                }
                LogUtils.d(" offset " + offset + " paket.length " + paket.length);
                // The write position grows by the length the device reports for each packet.
                rf.seek(seek);
                seek += paket.length;
                rf.write(paket.data);
                offset++;
            }
            rf.close();
            CmdManager.getInstance().closeReadFile();
            LogUtils.d("end download time=" + System.currentTimeMillis());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write (a full disk) leaves no part-written copy that the next download skips.
            if (rf != null) {
                // Cleanup runs only when the file was opened for writing, and the device read is
                // always closed before the local copy is deleted.
                try {
                    rf.close();
                } catch (IOException ignored) {
                }
                CmdManager.getInstance().closeReadFile();
                new File(App.JPG_PATH + item.fileName).delete();
            }
        }

    }

    private String ridToString(int id) {
        return getActivity().getString(id);
    }
}
