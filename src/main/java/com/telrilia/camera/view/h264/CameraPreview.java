/*
 * Decodes a live stream of byte frames, delivered through an IFrameCallback, into this
 * SurfaceView. Video frames go to an H.264 MediaCodec that renders straight onto the view's
 * surface. Audio frames go to an AAC MediaCodec, and its PCM output is played through an
 * AudioTrack. surfaceCreated builds and starts the video decoder, and surfaceDestroyed releases it
 * along with the audio objects. Video frames are queued in datalist and decoded one DecodeTask at
 * a time. Decoded audio passes through mAudioQueue to PlayAudioThread, so audio is heard only
 * after initAudio succeeds and startPlayAudio is then called.
 */
package com.telrilia.camera.view.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.util.LogUtils;
import com.serenegiant.usb.IFrameCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public static final String TAG = "UVCCameraPreview";

    public static final int SET_PREVIEW_TEXT = 0;
    public static final int SET_RECORD_TEXT = 1;

    /**
     * Static, so setVideoSize changes the size for every instance. surfaceCreated reads these
     * values when it builds the decoder, so a new size takes effect only if it is set before the
     * surface is created.
     */
    public static int ImageHeight = 1080;
    public static int ImageWidth = 1920;

    private boolean mIsOpened = false;
    private boolean mIsPreview = false;
    private boolean mIsRecording = false;
    private boolean shouldStop = false;

    private int winWidth = 0;//窗口宽度以及高度
    private int winHeight = 0;
    private Bitmap mBitmap = null;
    public boolean suspend = false;
    public String control = "";

    private int mCount = 0;

    private int FRAME_RATE = 30;
    protected Context context;
    private SurfaceHolder holder;
    public MediaCodec mMediaCodec;
    private ConcurrentLinkedQueue<byte[]> mVideoQueue = new ConcurrentLinkedQueue<byte[]>();

    public boolean isInitAudio = false;

    private ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<byte[]>(30);


    /**
     * 该段视频是否是准备可用的
     */
    public boolean isReady = false;
    /**
     * Scratch array reused on every call while isReady is false; it holds the first five bytes of
     * the incoming frame for the header check.
     */
    byte[] buff = new byte[5];
    int c = 0;

    private int flag_cut = 0;
    private boolean isInitVideo = false;


    private int mPrimePlaySize;
    private int buf_size;
    private ArrayBlockingQueue<byte[]> mAudioQueue;
    private MediaCodec mAudioCodec;
    private AudioTrack mAudioTrack;
    private FileOutputStream fos = null;
    private boolean isSaveFile = false;


    /**
     * Entry point for every frame; getIFrameCallback hands this object to the frame source.
     */
    private IFrameCallback mIFrameCallback = new IFrameCallback() {

        @Override
        public void onFrame(byte[] data) {

            LogUtils.write("framedata...");

            if (data == null) {
                return;
            }

            try {
                // Frames are dropped until one longer than five bytes has a first five bytes whose
                // hex text, from CameraStateUtil.bytes2HexString, equals the fixed header. That
                // frame sets isReady, fires onPlayComplete and is then decoded below. Nothing in
                // this class sets isReady back to false, so the check and the callback happen once
                // per ready state.
                if (!isReady) {
                    if (data.length > 5) {
                        System.arraycopy(data, 0, buff, 0, 5); //前五个字节
                        String headHex = CameraStateUtil.bytes2HexString(buff);
                        if (headHex != null && headHex.equals("0000000167")) {
                            isReady = true;
                            if (mCompleteCallback != null) {
                                mCompleteCallback.onPlayComplete();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Audio frames are dropped unless initAudio succeeded. isInitAudio stays true after
            // releaseAudio, so the mAudioCodec null check is what stops audio once the surface is
            // gone.
            int type = frametype(data);
            if (isReady) {
                try {
                    if (type == 0) {
                        decodeFrame_WYD(data);
                    } else {
                        if (isInitAudio) {
                            if (mAudioCodec == null) {
                                return;
                            }
                            decodeAudio(data);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public CameraPreview(Context context) {
        super(context);
        this.context = context;

        Log.d(TAG, "CameraPreview constructed");
        setFocusable(true);
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        Log.d(TAG, "CameraPreview constructed");
        setFocusable(true);
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public int getFlag_cut() {
        return flag_cut;
    }

    public void setFlag_cut(int flag_cut) {
        this.flag_cut = flag_cut;
    }

    public boolean isInitVideo() {
        return isInitVideo;
    }


    private CompleteCallback mCompleteCallback;

    public void setCompleteCallback(CompleteCallback completeCallback) {
        this.mCompleteCallback = completeCallback;
    }

    public interface CompleteCallback {
        // 在初始化完成的时候调用
        public void onInitComplete();

        // 在播放完成的时候调用
        public void onPlayComplete();
    }

    public void setVideoSize(int width, int height) {
        ImageHeight = height;
        ImageWidth = width;
    }


    //判断当前传送过来的是音频还是视频
    private int frametype(byte[] frame) {
        if (frame != null && frame.length > 5) {
            if ((frame[0] & 0xff) == 0xff && (frame[1] & 0xff) == 0xf1 && (frame[2] & 0xff) == 0x6C) {
                return 1; //audio
            }
        }
        return 0; //video
    }

    public IFrameCallback getIFrameCallback() {
        return mIFrameCallback;
    }

    /**
     * Appends content to the file at path and creates the file if it is absent. Seeking to the
     * current length makes each call write after earlier data instead of overwriting it. The
     * finally block closes the file even if the write throws.
     */
    public void createFile(String path, byte[] content) throws IOException {
        File f = new File(path);
        RandomAccessFile raf = new RandomAccessFile(path, "rw");
        try {
            long pos = f.length();
            raf.seek(pos);
            raf.write(content);
        } finally {
            raf.close();
        }
    }

    /**
     * Replaces any existing video decoder with a new H.264 decoder of w by h that is bound to
     * surface, so output buffers released with render set to true are drawn on the view. If
     * creating the decoder throws, a toast is shown and the method returns before configure and
     * start, leaving isInitVideo as it was.
     */
    public void configure(final Surface surface, final int w, final int h) {
        String MIME_TYPE = "video/avc"; // H.264 Advanced Video
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE
                , w
                , h
        );
        mediaFormat.getString(MediaFormat.KEY_MIME);
        try {
            if (mMediaCodec != null) {
                mMediaCodec.release();
            }
            mMediaCodec = MediaCodec.createDecoderByType("video/avc");
        } catch (IOException e) {
            Toast.makeText(getContext(), "初始化视频解码失败" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 12 * 1024 * 1024);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        }
        // 关键帧间隔时间 单位是秒
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, FRAME_RATE);
        Log.e("aaa", "start configure");
        // configure must come before start, and start must come before any input is queued.
        // isInitVideo becomes true only after start returns.
        mMediaCodec.configure(mediaFormat, surface, null, 0);

        mMediaCodec.start();
        isInitVideo = true;
    }

    /**
     * Sets up 8000 Hz mono 16-bit playback. buf_size is the platform's minimum buffer size, and
     * the track gets four times that. Any exception returns false and leaves isInitAudio
     * unchanged, although objects created before the failure stay assigned. Each call creates a
     * new mAudioQueue that holds up to 32 decoded chunks.
     */
    public boolean initAudio() {
        boolean isSuccess = true;
        try {
            mAudioQueue = new ArrayBlockingQueue<byte[]>(32);
            buf_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, buf_size * 4, AudioTrack.MODE_STREAM);


            final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
            mAudioCodec = MediaCodec.createDecoderByType(AUDIO_MIME_TYPE);
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 32768);
            // KEY_IS_ADTS set to 1 tells the decoder that each input frame carries its own ADTS
            // header.
            mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, 0);
            {
                byte[] data = new byte[]{(byte) 0x15, (byte) 0x88};
                ByteBuffer csd = ByteBuffer.wrap(data);
                // Codec-specific data is passed as csd-0 before configure, because the decoder
                // reads it at configuration time.
                mediaFormat.setByteBuffer("csd-0", csd);
            }
            mAudioCodec.configure(mediaFormat, null, null, 0);
            mAudioCodec.start();
            mPrimePlaySize = buf_size * 2;
            isInitAudio = true;
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();

        }
        return isSuccess;
    }

    /**
     * Never waits. A timeout of 0 makes dequeueInputBuffer return a negative index when no input
     * buffer is free, and buf is then silently dropped. The loop then drains every output buffer
     * ready at that moment. It copies info.size bytes of each into a new array and offers it to
     * mAudioQueue. offer drops the chunk when 32 are already waiting.
     */
    public void decodeAudio(byte[] buf) {
        if (mAudioCodec == null) {
            return;
        }
        try {
            ByteBuffer[] inputBuffers = mAudioCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mAudioCodec.getOutputBuffers();
            int inputbuffer_index = mAudioCodec.dequeueInputBuffer(0);
            if (inputbuffer_index >= 0) {
                ByteBuffer inputbuffer = inputBuffers[inputbuffer_index];
                inputbuffer.clear();
                inputbuffer.put(buf);
                mAudioCodec.queueInputBuffer(inputbuffer_index, 0, buf.length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputBuffIndex = mAudioCodec.dequeueOutputBuffer(info, 0);
            // Any negative index ends the loop, including the codec's format-changed or
            // buffers-changed signals.
            while (outputBuffIndex >= 0) {
                ByteBuffer outputBuff =  outputBuffers[outputBuffIndex];
                outputBuff.position(0);
                int buffSize = info.size;
                byte[] buffOut = new byte[buffSize];
                Log.e("aaa", "buffer size=" + buffSize);
                outputBuff.get(buffOut);
                mAudioQueue.offer(buffOut);
                // Releasing each output buffer returns it to the codec. Without this step the
                // codec runs out of output buffers and stops producing audio.
                mAudioCodec.releaseOutputBuffer(outputBuffIndex, false);
                outputBuffIndex = mAudioCodec.dequeueOutputBuffer(info, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放音频
     */
    public void startPlayAudio() {
        // Each call starts another thread, and all such threads take from the same mAudioQueue.
        PlayAudioThread playAudioThread = new PlayAudioThread();
        playAudioThread.start();
    }

    public void setSaveFile(boolean saveFile) {
        isSaveFile = saveFile;
    }

    private int video_type;

    public void setVideo_type(int video_type) {
        this.video_type = video_type;
    }

    /**
     * Nulling the field makes processNext skip frames and DecodeTask return early instead of using
     * a released codec.
     */
    private void releaseMediaCodec() {
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    public void releaseAudio() {
        if (mAudioCodec != null) {
            mAudioCodec.stop();
            mAudioCodec.release();
            mAudioCodec = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Blocking variant of the video decode. dequeueInputBuffer(-1) waits without limit for a free
     * input buffer. The frame is queued with presentation time 0 and no flags. At most one ready
     * output is fetched without waiting and released with render set to true, which draws it on
     * the surface. Frames not yet decoded stay inside the codec and come out on later calls.
     */
    private synchronized void decodeFrame(byte[] data) {
        if (mMediaCodec == null || data == null || data.length <= 0) {
            return;
        }
        try {
            ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0 && inputBuffers != null && inputBuffers.length > inputBufferIndex) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(data, 0, data.length);
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, 0, 0);
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                if (outputBufferIndex >= 0) {
                    mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Rect rect;
    private float rate;
    private int dw;
    private int dh;

    public boolean isOpen() {
        return mIsPreview;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // Uses the static ImageWidth and ImageHeight, not the surface's own size. onInitComplete
        // runs after configure, so the listener is called once the decoder has been built.
        configure(holder.getSurface(), ImageWidth, ImageHeight);
        isRuning = true;
        if(mCompleteCallback!=null){
            mCompleteCallback.onInitComplete();
        }

    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        try {

            releaseMediaCodec();
            releaseAudio();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isRuning = false;
        if (fos != null) {
            try {
                fos.close();
                fos = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    }


    private boolean isRuning = false;


    /**
     * Pending video frames, guarded by the "120" lock. decodeFrame_WYD appends at the tail and
     * processNext removes from the head.
     */
    LinkedList<byte[]> datalist = new LinkedList<byte[]>();
    byte[] currentData;

    /**
     * Queues the frame under the "120" lock, then starts processNext. Frames are decoded one at a
     * time, in arrival order.
     */
    private void decodeFrame_WYD(byte[] framedata) {
        synchronized ("120") {
            if (framedata != null) {
                datalist.add(framedata);
            }
        }

        LogUtils.d("datalist.add(framedata)  " + datalist.size());
        processNext();
    }

    /**
     * isPrintLog is set by any DecodeTask error and never cleared, so every later onPostExecute
     * logs.
     */
    boolean isProcessing = false;
    boolean isPrintLog = false;

    /**
     * isProcessing lets only one decode task run at a time. The next frame is taken when that
     * task's onPostExecute calls processNext again. Synchronized, as the frame thread and the main
     * thread both call it, so frames are taken and their tasks started in the same order. Null or
     * empty frames, and frames that arrive while no decoder exists, are discarded by recursing to
     * the next entry.
     */
    private synchronized void processNext() {
        if (isProcessing) {
            return;
        }
        isProcessing = true;
        if (datalist.size() > 0) {
            synchronized ("120") {
                // currentData is a field, so it always holds the frame most recently taken,
                // whether or not that frame gets decoded.
                currentData = datalist.removeFirst();
            }
            if (currentData != null && currentData.length >= 1 && mMediaCodec != null) {
                new DecodeTask(currentData).execute();
            } else {
                isProcessing = false;
                processNext();
            }
        } else {
            isProcessing = false;
        }

    }


    /**
     * doInBackground does the same work as decodeFrame on the AsyncTask background thread. It
     * returns "error" without touching the codec when the frame is null or empty or no decoder
     * exists. onPostExecute ignores the returned value and only moves the queue on.
     */
    private class DecodeTask extends AsyncTask<Object, Object, Object> {
        private byte[] framebyte;

        public DecodeTask(byte[] framebyte) {
            this.framebyte = framebyte;
        }

        @Override
        protected Object doInBackground(Object... params) {
            if (framebyte == null) {
                isPrintLog=true;
                LogUtils.write("" + (mMediaCodec == null) + (framebyte == null) + framebyte.length);
                return  "error";
            } else if (framebyte.length <= 0) {
                isPrintLog=true;
                LogUtils.write("" + (mMediaCodec == null) + (framebyte == null) + framebyte.length);
                return "error";
            } else if(mMediaCodec==null){
                isPrintLog=true;
                LogUtils.write("" + (mMediaCodec == null) + (framebyte == null) + framebyte.length);
                return "error";
            }
            try {
                ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
                int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
                if (inputBufferIndex >= 0 && inputBuffers != null && inputBuffers.length > inputBufferIndex) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    inputBuffer.put(framebyte, 0, framebyte.length);
                    mMediaCodec.queueInputBuffer(inputBufferIndex, 0, framebyte.length, 0, 0);
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                    if (outputBufferIndex >= 0) {
                        mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                    }
                }
            } catch (Exception e) {
                isPrintLog=true;
                LogUtils.write("paramArrayOfByte");
                e.printStackTrace();
            }finally {
                // Clearing the flag here, on the background thread, lets a processNext call from
                // the frame thread start the next task before onPostExecute runs. In that case
                // onPostExecute's own processNext finds isProcessing true and returns.
                isProcessing=false;
            }
            return "success";
        }

        @Override
        protected void onPostExecute(Object o) {
            isProcessing=false;
            if(isPrintLog){
                LogUtils.write("onPostExecute");
            }
            processNext();
            super.onPostExecute(o);
        }
    }


    //-----------------------------------播放Audio(Aac)线程--------------------------------//
    //----------------------------------------------------------------------------------------
    class PlayAudioThread extends Thread {
        @Override
        public void run() {
            if (mAudioTrack == null) {
                return;
            }
            try {
                // If play throws IllegalStateException, the error is only logged and the loop
                // still starts.
                mAudioTrack.play();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            while (true) {
                byte[] buffer = null;

                try {
                    buffer = mAudioQueue.take();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (buffer != null) {
                    try {
                        mAudioTrack.write(buffer, 0, buffer.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    continue;
                }
                // Reached only when take() was interrupted and buffer is still null; the short
                // sleep comes before the next wait.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
