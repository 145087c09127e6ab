/*
 * Decodes camera frames that arrive as byte arrays with an Android MediaCodec H.264 decoder and
 * returns the decoded YUV bytes through IDecodeCallBack. A shared instance holds the decoder, the
 * readiness flag, the frame statistics and the two callbacks. initDecode must run, optionally
 * after setVideoSize, before decord_h264ToYuv decodes anything; until then each frame is handed
 * back with the init state code. processFrame checks the preview model from CmdManager, reads the
 * first five bytes to set codeType and isReady, and then decodes each non-marker frame either
 * directly or through a queue of AsyncTasks on one device model. CompleteCallback reports init
 * errors, the first playable frame and decode failures.
 */
package com.telrilia.camera.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.telrilia.camera.bean.CameraStateBean;
import com.telrilia.camera.iface.IDecodeCallBack;
import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.util.FileUtils;
import com.telrilia.camera.util.LogUtils;
import com.telrilia.camera.util.YuvUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * description:解码
 */

public class DecodeManager {
    /**
     * Codes sent as the second onFrame argument when a frame is not decoded; decoded YUV is always
     * sent with -1.
     */
    public static final int ERROR_CONFIGURE_DECODE_FAIL = 3;
    public static final int ERROR_INIT_DECODE_FAIL = 2;
    public static final int ERROR_NOT_H264_CODE = 4;
    public static final int ERROR_NO_INIT = 1;
    public static final int INIT_DECODE_SUCCESS = 66;
    public static final String TAG = "UVCCameraPreview";
    private static DecodeManager instance;
    protected Context context;
    private IDecodeCallBack mIDecodeCallBack;

    public DecodeManager() {
    }

    /**
     * The instance is created on the first call; the public constructor still allows separate
     * instances, each with its own decoder and state.
     */
    public static DecodeManager getInstance() {
        if (instance == null) {
            instance = new DecodeManager();
        }
        return instance;
    }

    /**
     * Only one decode listener is kept; a new call replaces the old one, and null makes
     * ifaceCallBack drop every frame.
     */
    public void setOnDecodeCallBack(IDecodeCallBack mIDecodeCallBack) {
        this.mIDecodeCallBack = mIDecodeCallBack;
    }


    public void decord_h264ToYuv(byte[] data) {
        // Until initDecode succeeds, the encoded frame is handed back with the state code as the
        // second argument: ERROR_NO_INIT before initDecode has run, so it is never taken for the
        // -1 that decodeFrame passes with decoded YUV.
        if (initDecodeState != INIT_DECODE_SUCCESS) {
            ifaceCallBack(data, initDecodeState);
        } else {
            // Records the encoded length before decoding; getFrameSize and toFpsString report it.
            frameSize = data.length;
            processFrame(data);
        }
    }

    //将yuv数据转成bitmap显示出来
    public void showYuvData(ImageView iv, byte[] data, int position, int size) {
        // The bytes are converted as NV21 at showYuvWidth by showYuvHeight, which stay 0 until
        // decodeFrame has seen an output of one of its recognised sizes; a failed conversion is
        // printed and the ImageView keeps its old image.
        Bitmap mBitmap;
        if (null != data) {
            try {
                mBitmap = YuvUtils.NV21ToBitmap(data, showYuvWidth, showYuvHeight);

                if (mBitmap != null) {
                    if (iv != null) {
                        iv.setImageBitmap(mBitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The second argument is either -1 for decoded YUV or one of the error codes above.
     */
    private void ifaceCallBack(byte[] data, int position) {
        if (mIDecodeCallBack != null) {
            mIDecodeCallBack.onFrame(data, position);
        }
    }


    /**
     * 解码前码流大小
     */
    private int frameSize = 0;
    /**
     * 编码类型
     */
    private int codeType = -1;
    /**
     * CameraState实体类
     */
    CameraStateBean state;
    /**
     * 当前帧率
     */
    private int frameFps = 0;
    /**
     * 平均帧率
     */
    private int avFrameFps = 0;
    /**
     * Running totals for the average: one sample is added each time printHz closes a window of
     * more than a second.
     */
    private int fpsCount = 0;
    private int totalFrameFps = 0;
    /**
     * Holds the frame most recently taken off datalist by processNext.
     */
    byte[] currentData;


    public String toFpsString() {
        return "帧率" + frameFps + " 平均帧率 " + avFrameFps + " 解码前码流大小 " + frameSize;
    }

    /**
     * 处理一帧数据
     * @param data
     */
    private void processFrame(byte[] data) {

        // A preview model other than 0 rejects the frame before the header is read, so codeType
        // and isReady keep their earlier values.
        if (CmdManager.getInstance().getCurrentState().getPreviewModel() != 0) {//如果视频状态不等于视频模式0 回调视频状态错误
            ifaceCallBack(data, ERROR_NOT_H264_CODE);
            return;
        }

        // Data shorter than five bytes makes arraycopy throw, and nothing in this method or in
        // decord_h264ToYuv catches it, so the caller receives the exception.
        System.arraycopy(data, 0, buff, 0, 5);


        String headHex = CameraStateUtil.bytes2HexString(buff);

        // Every frame starting with ffd8 sets isReady and fires onPlayComplete again; such frames
        // still go on to the decode step below, because frametype returns 0 for them.
        if (headHex != null && headHex.toLowerCase().startsWith("ffd8")) {
            // MJPEG
            codeType = 1;
            isReady = true;
            // 回调播放开始
            if (mCompleteCallback != null) {
                mCompleteCallback.onPlayComplete();
            }
        } else {
            // H.264
            codeType = 2;

        }

        try {
            // Once isReady is set it stays set until resetReady. Before that, frames are dropped
            // until one with more than five bytes starts with the SPS header; onPlayComplete then
            // fires once for that readiness cycle.
            if (!isReady) {
                if (data.length > 5) {
                    // 00 00 00 01 67：SPS 起始，作为关键帧标志
                    if (headHex != null && headHex.equals("0000000167")) {

                        isReady = true;
                        // 回调播放开始
                        if (mCompleteCallback != null) {
                            mCompleteCallback.onPlayComplete();
                        }
                        LogUtils.d("获取关键帧成功");

                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Frames that frametype marks as 1 are never decoded and produce no callback.
        int frameType = frametype(data);
        if (isReady && frameType == 0) {
            try {
                // On this one device model, frames are queued and decoded on AsyncTask threads. On
                // every other model they are decoded on the caller's thread. Both paths end in
                // decodeFrame.
                if (Build.MODEL.equals("ch007_gh_yd")) {
                    decodeFrame_WYD(data);
                } else {
                    decodeFrame(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Requests flexible YUV420 output from the decoder; it is set into the format in initDecode.
     */
    private final int decodeColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
    /**
     * ERROR_NO_INIT until initDecode runs, then 66 on success, 2 if creating the decoder failed,
     * or 3 if configure/start failed.
     */
    private int initDecodeState = ERROR_NO_INIT;
    /**
     * Used only by initDecode; setVideoSize changes them.
     */
    private int codeWidth = 1280, codeHeight = 720;
    private int showYuvWidth = 0, showYuvHeight = 0;
    public boolean suspend = false;
    public String control = "";
    private boolean isReady = false;

    /**
     * Builds an AVC format at codeWidth by codeHeight. Fixed csd-0 and csd-1 buffers are attached
     * only for 1920x1080 and 1280x720, so any other size is configured without them. On failure,
     * initDecodeState becomes 2 or 3 and onError is called. A repeated call replaces the existing
     * decoder.
     */
    public void initDecode() {
        LogUtils.d("codeWidth " + codeWidth + " codeHeight " + codeHeight);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, codeWidth, codeHeight);

        byte[] header_sps = null;
        byte[] header_pps = null;
        if (codeWidth == 1920 && codeHeight == 1080) {
            header_sps = new byte[]{0, 0, 0, 1, 103, 100, 0, 40, -84, -24, 7, -128, 34, 126, 84};
            header_pps = new byte[]{0, 0, 0, 1, 104, -18, 60, 48};
        } else if (codeWidth == 1280 && codeHeight == 720) {
            header_sps = new byte[]{0, 0, 0, 1, 103, 100, 0, 40, -84, -24, 5, 0, 91, -112};
            header_pps = new byte[]{0, 0, 0, 1, 104, -18, 60, 48};
        }
        if (header_pps != null && header_sps != null) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
        }

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, decodeColorFormat);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 518400);

        String mime = format.getString(MediaFormat.KEY_MIME);

        try {
            // The previous decoder is released before a new one takes the field, so initDecode can
            // be repeated, for example after setVideoSize.
            if (mMediaCodec != null) {
                mMediaCodec.release();
            }
            state = CmdManager.getInstance().getCurrentState();
            // The decoder is always created for video/avc here, whatever codeType says.
            mediaCodecType = "video/avc";
            mMediaCodec = MediaCodec.createDecoderByType(mediaCodecType);// 创建解码器
            MediaCodecInfo info = mMediaCodec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(mime);
            showSupportedColorFormat(cap);
        } catch (Exception e) {
            initDecodeState = ERROR_INIT_DECODE_FAIL;
            if (mCompleteCallback != null) {
                mCompleteCallback.onError("初始化视频解码器 " + mediaCodecType + " 失败:" + e.toString());
            }
            return;
        }

        Log.e("aaa", "start configure");
        try {
            // Configured with no surface, so decodeFrame reads output from ByteBuffers. The state
            // becomes 66 only after start returns without an exception.
            if (mMediaCodec != null) {
                mMediaCodec.configure(format, null, null, 0);
                mMediaCodec.start();
                initDecodeState = INIT_DECODE_SUCCESS;
            }
        } catch (Exception e) {
            initDecodeState = ERROR_CONFIGURE_DECODE_FAIL;
            if (mCompleteCallback != null) {
                mCompleteCallback.onError("MediaCodec configure error:" + e.toString());
            }
        }
    }

    private void showSupportedColorFormat(MediaCodecInfo.CodecCapabilities caps) {
        LogUtils.d("supported color format: ");
        for (int c : caps.colorFormats) {
            LogUtils.d(c + "\t");
        }
    }

    /**
     * Linear scan of caps.colorFormats; returns true on the first exact match.
     */
    private boolean isColorFormatSupported(int colorFormat, MediaCodecInfo.CodecCapabilities caps) {
        for (int c : caps.colorFormats) {
            if (c == colorFormat) {
                return true;
            }
        }
        return false;
    }

    /********************************
     * 计算帧率
     */
    int counthz = 0;
    long startTime = 0;
    int count = 0;

    /**
     * Counts calls in windows of more than 1000 ms; the call that closes a window is counted in
     * it. Example: windows of 25 and then 30 calls give frameFps 30, fpsCount 2, totalFrameFps 55
     * and avFrameFps 27 by integer division.
     */
    private void printHz() {
        if (counthz < 1) {
            startTime = System.currentTimeMillis();
        }
        counthz = counthz + 1;
        if ((System.currentTimeMillis() - startTime) > 1000) {
            frameFps = counthz;
            counthz = 0;
            startTime = System.currentTimeMillis();
            fpsCount++;
            totalFrameFps += frameFps;
            avFrameFps = totalFrameFps / fpsCount;
        }
    }

    /**
     * Maps videoDuration 1, 3 and 5 to a mime type, with video/avc for any other value. It needs
     * state, which initDecode sets. When the flip state is set, it takes the mime of the first
     * video track of /test.mp4 instead. A missing track gives index -1, getTrackFormat then
     * throws, and the outer catch falls back to video/avc and calls onError.
     */
    private String getMediaCodecType() {
        boolean flip_state = state.isCam_flip_state();
        String mime;
        switch (state.getVideoDuration()) {
            case 1:
                mime = "video/avc";
                break;
            case 3:
                mime = "video/mjpeg";
                break;
            case 5:
                mime = "video/jpeg";
                break;
            default:
                mime = "video/avc";
                break;
        }
        if (flip_state) {
            try {
                MediaExtractor mediaExtractor = new MediaExtractor();
                try {
                    //1.setDataSource(filePath)
                    mediaExtractor.setDataSource("/test.mp4");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                //2.得到视频轨的索引
                int mMediaExtractorVideoTrackIndex = getMediaTrackIndex(mediaExtractor, "video/");

                //3.读取视轨的MedaiaFormat信息
                MediaFormat mMediaFormat = mediaExtractor.getTrackFormat(mMediaExtractorVideoTrackIndex);
                //4.读取数据之前需要选择对应轨道
                mediaExtractor.selectTrack(mMediaExtractorVideoTrackIndex);
                mime = mMediaFormat.getString(MediaFormat.KEY_MIME);
            } catch (Exception e) {
                mime = "video/avc";
                if (mCompleteCallback != null) {
                    mCompleteCallback.onError("从MediaExtractor中获取解码器类型失败! 默认 video/avc Exception:" + e.toString());
                }
            }
        }

        return mime;
    }

    /**
     * 获得指定类型的视轨（目前用处是得到视频视轨，所有参数传递的是：video/）
     *
     * @param extractor
     * @param type
     * @return
     */
    private int getMediaTrackIndex(MediaExtractor extractor, String type) {
        // Returns the first track whose mime starts with type, or -1 if none does.
        int index = -1;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat mMediaFormat = extractor.getTrackFormat(i);
            String s = mMediaFormat.getString(MediaFormat.KEY_MIME);
            if (s.startsWith(type)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 释放硬解码器
     */
    private void releaseMediaCodec() {
        // Stops the codec before releasing it and then nulls the field, so the null check in
        // initDecode skips it.
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }


    public MediaCodec mMediaCodec;
    String mediaCodecType;

    /**
     * Synchronized, so the direct path and the AsyncTask path never feed the codec at the same
     * time. It waits without limit for an input buffer but polls the output only once without
     * waiting. Each call therefore returns at most one decoded frame, possibly from an earlier
     * input.
     */
    private synchronized void decodeFrame(byte[] data) {
        printHz();
        LogUtils.d("解码前:" + toFpsString());
        int inputBufIndex = 0;
        int outIndex = 0;
        try {
            ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
            inputBufIndex = mMediaCodec.dequeueInputBuffer(-1);
            if (inputBufIndex >= 0 && inputBuffers != null) {
                if (inputBuffers.length > inputBufIndex) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                    inputBuffer.clear();

                    inputBuffer.put(data, 0, data.length);
                    // Every frame is queued with presentation time 0 and no flags.
                    mMediaCodec.queueInputBuffer(inputBufIndex, 0, data.length, 0, 0);

                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    outIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0); //获得FrameBuffer
                    if (outIndex >= 0) {
                        ByteBuffer outputBuffer = null;
                        ByteBuffer[] outputBuffers = null;
                        // API 21 and above fetch the single output buffer by index; older versions
                        // index into the buffer array.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            outputBuffer = mMediaCodec.getOutputBuffer(outIndex);
                        } else {
                            outputBuffers = mMediaCodec.getOutputBuffers();
                            outputBuffer = outputBuffers[outIndex];
                            LogUtils.d("camdev", "getOutputBuffer < 21");
                        }
                        LogUtils.d("camdev", "paramArrayOfByte.size " + bufferInfo.size + " api " + Build.VERSION.SDK_INT);
                        // Sized from the output and reused while the size stays; a new size (after
                        // setVideoSize and initDecode) gets a new array. The callback receives the
                        // same array each time, so it must copy anything it keeps.
                        if (yuvData == null || yuvData.length != bufferInfo.size) {
                            yuvData = new byte[bufferInfo.size];
                        }
                        // Only these three sizes set the display size; any other size leaves the
                        // previous values unchanged.
                        if (bufferInfo.size == 3110400 || bufferInfo.size == 3133440) {//如果size 为这两个值表示分辨率为 1920*1080
                            showYuvWidth = 1920;
                            showYuvHeight = 1080;
                        } else if (bufferInfo.size == 1382400) {
                            showYuvWidth = 1280;
                            showYuvHeight = 720;
                        }
                        // Copies yuvData.length bytes from the output buffer's current position.
                        outputBuffer.get(yuvData); //outputBuffer 转存到byte[] yuvData

                        /**
                         * 保存图片
                         */
                        if (saveImg) {
                            FileUtils.deleteFile("uvccameramjpeg/VIDEO/testYuvVideo_before.yuv");
                            YuvUtils.writeFileToSDCard(yuvData, "uvccameramjpeg/VIDEO", "testYuvVideo_before.yuv", true, false);
                        }

                        if (saveImg) {
                            saveImg = false;
                        }

                        // The callback runs before the output buffer is handed back to the codec.
                        ifaceCallBack(yuvData, -1);
                        mMediaCodec.releaseOutputBuffer(outIndex, true);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null mMediaCodec, only logs and signals onReset; isReady
            // and the codec are left as they are.
            e.printStackTrace();
            LogUtils.d("重置1 isReady " + e.getMessage());
            if (mCompleteCallback != null) {
                mCompleteCallback.onReset();
            }
        }
    }


    private byte[] yuvData;
    private boolean mIsPreview = false;
    private boolean mIsRecording = false;


    /**
     * Makes processFrame drop H.264 frames again until the next SPS-start frame.
     */
    public void resetReady() {
        count = 0;
        isReady = false;
    }

    public boolean isReady() {
        return isReady;
    }


    public boolean isOpen() {
        return mIsPreview;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    private boolean saveImg = false;

    /**
     * Sets the flag that decodeFrame consumes on its next decoded frame.
     */
    public void saveAimg() {
        saveImg = true;
    }

    public boolean isInitVideo() {
        return isInitVideo;
    }


    private CompleteCallback mCompleteCallback;

    public void setCompleteCallback(CompleteCallback completeCallback) {
        this.mCompleteCallback = completeCallback;

    }

    /**
     * onError comes from initDecode and getMediaCodecType, onPlayComplete from processFrame, and
     * onReset from decodeFrame.
     */
    public interface CompleteCallback {
        /**
         * 初始化错误
         *
         * @param msg
         */
        void onError(String msg);

        /**
         * 初始化完成回调
         */
        void onInitComplete();

        /**
         * 播放开始完毕，从第一帧关键帧接收后，可以在控件上显示。
         */
        void onPlayComplete();

        /**
         * 播放异常，已重启视频预览（视频一切从零开始）
         */
        void onReset();
    }


    private boolean isInitVideo = false;

    /**
     * Takes effect only at the next initDecode; the running decoder keeps its old format.
     */
    public void setVideoSize(int width, int height) {
        codeHeight = height;
        codeWidth = width;
    }


    /**
     * Scratch buffer for the five header bytes, overwritten on every processFrame call.
     */
    byte buff[] = new byte[5];

    /**
     * @param data 帧数据
     * @return 帧类型 ： 1：以 0xff 0xf1 0x6c 开头的帧  0：普通帧
     */
    public int frametype(byte[] data) {
        // Needs more than five bytes; null or shorter data counts as an ordinary frame. Example: a
        // frame beginning ff f1 6c returns 1.
        if (data != null && data.length > 5) {
            if (((data[0] & 0xff) == 0xff) && ((data[1] & 0xff) == 0xf1) && ((data[2] & 0xff) == 0x6c)) {
                return 1;
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * 获取解码前的码流大小
     *
     * @return
     */
    public int getFrameSize() {
        // Clamps the reported size to zero or more.
        return frameSize > 0 ? frameSize : 0;
    }

    /**
     * 返回-1.未知/1.MJPEG/2.H.264
     *
     * @return
     */
    public int getCodeTypee() {
        return codeType;

    }

    /**
     * 获取帧率
     *
     * @return
     */
    public int getFrameFps() {
        // Clamps the reported rate to zero or more.
        return frameFps > 0 ? frameFps : 0;
    }


    private boolean isRuning = false;
    /**
     * Unbounded FIFO of frames waiting on the AsyncTask path; it grows whenever frames arrive
     * faster than they decode.
     */
    LinkedList<byte[]> datalist = new LinkedList<byte[]>();

    private void decodeFrame_WYD(byte[] data) {
        // Adds here and removals in processNext lock the same literal object.
        synchronized ("120") {
            datalist.add(data);
        }
        LogUtils.d("datalist.add(framedata)  " + datalist.size());
        processNext();
    }

    boolean isProcessing = false;

    /**
     * isProcessing keeps at most one task in flight. onPostExecute clears it and starts the next,
     * so queued frames decode in arrival order.
     */
    private void processNext() {
        if (isProcessing) {
            LogUtils.d("isProcessing = true");
            return;
        }
        isProcessing = true;
        if (datalist.size() > 0) {
            synchronized ("120") {
                currentData = datalist.removeFirst();
            }
            // Each task carries one frame; the next one starts only from onPostExecute.
            new DecodeTask(currentData).execute();
        } else {
            isProcessing = false;
        }
    }

    /**
     * doInBackground runs the synchronized decodeFrame on a background thread; the returned string
     * is not used.
     */
    private class DecodeTask extends AsyncTask<Object, Object, Object> {
        private byte[] framebyte;

        public DecodeTask(byte[] framebyte) {
            this.framebyte = framebyte;
        }

        @Override
        protected Object doInBackground(Object... params) {
            decodeFrame(this.framebyte);
            return "success";
        }

        @Override
        protected void onPostExecute(Object result) {
            // Clearing the flag first lets processNext take the next queued frame; with an empty
            // queue, work stops until decodeFrame_WYD adds a frame.
            isProcessing = false;
            processNext();
            super.onPostExecute(result);
        }
    }
}
