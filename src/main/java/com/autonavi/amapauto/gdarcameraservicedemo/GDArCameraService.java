/*
 * Runs an Android bound service that hands camera frames to a client through shared memory. The
 * client binds, registers an IGDCameraStateCallBack and calls openCamera, while connection changes
 * from DeviceConnectManager are forwarded to that callback as onConnected or onDisconnected. On
 * the first frame that inputYuvData accepts, it creates a MemoryFile holding a 20-byte header plus
 * one YUV frame and sends its descriptor and frame details to the client through onOpened. After
 * that, each frame is written behind the header only when the header allows writing, and the
 * header is then marked readable. Registering, unregistering, initCamera and unInitCamera clear
 * memoryFile, so the next frame rebuilds the region and announces it again.
 */
package com.autonavi.amapauto.gdarcameraservicedemo;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.autonavi.amapauto.gdarcameraservice.IGDCameraService;
import com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack;
import com.autonavi.amapauto.gdarcameraservice.IGDSize;
import com.autonavi.amapauto.gdarcameraservice.ImageFormat;
import com.autonavi.amapauto.gdarcameraservice.model.ArCameraOpenResultParam;
import com.autonavi.amapauto.gdarcameraservice.model.GDArCameraParam;
import com.autonavi.amapauto.gdarcameraservice.utils.SharedMemUtils;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.utils.LogUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

public class GDArCameraService extends Service {
    /**
     * The same name is given to the MemoryFile and passed in onOpened, so both sides refer to the
     * region by one name.
     */
    public static final String YUV_SHARE_MEMORY_NAME = "gd_yuv_share_memory";

    /**
     * 检索DeviceConnectManager类注释。
     */
    private DeviceConnectManager deviceConnectManager;

    public static final String TAG = "GDArCameraService";
    public static StringBuffer logInfo = new StringBuffer();
    public static final int WHAT_TOAST_OPTION = 0xf;
    /**
     * Set by openCamera only while the device is connected and cleared by closeCamera;
     * inputYuvData drops frames while it is false, except on the rk3328-box model.
     */
    private static boolean isCameraOpened = false;

    public boolean isRegisterCamera() {
        return isCameraOpened;
    }

    private static GDArCameraService instance;

    public static GDArCameraService getInstance() {
        return instance;
    }

    byte[] newShareByte = new byte[1920 * 720];

    private int memoryLength;
    private static MemoryFile memoryFile;
    /**
     * Local copy of the 20-byte header kept at offset 0 of the shared memory; it is read back
     * before each frame and written after it.
     */
    byte[] shareByte = new byte[2 * 10];
    //个性化定制参数,原始数据的宽高
    public static int GDWidth = 960, GDHeight = 1080 / 2;
    /**
     * getRecommendSize returns this stub, which reads the static GDWidth and GDHeight on every
     * call, so it reports whatever values they hold at that moment.
     */
    IGDSize igdSize = new IGDSize.Stub() {
        @Override
        public int getWidth() throws RemoteException {
            return GDArCameraService.GDWidth;
        }

        @Override
        public int getHeight() throws RemoteException {

            return GDArCameraService.GDHeight;
        }
    };


    private int requireWidth, requireHeight;

    @Override
    public void onCreate() {
        LogUtils.gaodeLog(TAG, "==onCreate==");
        Log.d("gdar", "GDArCameraService onCreate");
        instance = this;
        requireWidth = GDWidth;
        requireHeight = GDHeight;
        //字节数长度
        memoryLength = requireHeight * requireWidth * 3 / 2 + 2 * 10;
        // The header is prepared as readable, with offset 0, frame id 1, and content size and
        // length equal to one frame's bytes; this copy is written out when the region is first
        // created.
        SharedMemUtils.initHeader(shareByte);
        SharedMemUtils.setCanRead(shareByte);
        SharedMemUtils.setOffset(shareByte, 0);
        SharedMemUtils.setFrameId(shareByte, 1);
        SharedMemUtils.setContentSize(shareByte, requireHeight * requireWidth * 3 / 2);
        SharedMemUtils.setLenght(shareByte, requireHeight * requireWidth * 3 / 2);

        deviceConnectManager = DeviceConnectManager.getInstance();

        // Registering here replaces any earlier listener and fires stateChange(false) at once,
        // which reaches the client only if a callback is already registered.
        deviceConnectManager.setOnConnectStateChange(new DeviceConnectManager.OnConnectStateChange() {

            @Override
            public void stateChange(boolean connect) {
                if (igdCameraStateCallBack != null) {
                    try {
                        if (connect) {
                            LogUtils.e(TAG, "setOnConnectStateChange   onConnected() : ");
                            igdCameraStateCallBack.onConnected();
                        } else {
                            LogUtils.e(TAG, "setOnConnectStateChange onDisconnected : ");
                            igdCameraStateCallBack.onDisconnected();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Filled with the real frame size, width and height when the shared region is first
        // created in inputYuvData.
        arCameraOpenResultParam = new ArCameraOpenResultParam();

    }


    /**
     * Type codes for YUV layouts; I420 has no initializer, so it is 0.
     */
    public static class YUV_TYPE {
        public static int YV12 = 1;
        public static int NV12 = 2;
        public static int NV21 = 3;
        public static int YUVY = 4;
        public static int YUYV = 5;
        public static int YUV422P = 6;
        public static int YUV422I = 7;
        public static int I420;
        public static int OTHER = 100;
    }

    private IBinder iBinder = new IGDCameraService.Stub() {

        @Override
        public boolean registerCameraStateCallback(String packageName, IGDCameraStateCallBack gdCameraStateCallBack) throws RemoteException {
            LogUtils.gaodeLog(TAG, "registerCameraStateCallback: 注册绑定服务=" + packageName + "----" + "gdCameraStateCallBack=" + (gdCameraStateCallBack == null));

            // Swapping the callback and dropping memoryFile makes the next frame create a fresh
            // region and send onOpened to the new client.
            igdCameraStateCallBack = null;
            memoryFile = null;
            igdCameraStateCallBack = gdCameraStateCallBack;

            Intent intent = new Intent(GDArCameraService.this.getApplicationContext(), ForegroundService.class);
            // API 26 and later start the foreground service with startForegroundService; older
            // versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                GDArCameraService.this.startForegroundService(intent);

            } else {
                GDArCameraService.this.startService(intent);
            }
            return true;
        }

        @Override
        public boolean unregisterCameraStateCallback(String packageName, IGDCameraStateCallBack gdCameraStateCallBack) throws RemoteException {
            LogUtils.gaodeLog(TAG, "unregisterCameraStateCallback: 注销绑定服务");

            igdCameraStateCallBack = null;
            memoryFile = null;
            return true;
        }

        @Override
        public IGDSize getRecommendSize(String packageName) throws RemoteException {

            LogUtils.gaodeLog(TAG, "getRecommendSize 获取支持的建议的图像规格大小 : ");
            return igdSize;
        }

        @Override
        public boolean isCameraConnected(String packageName) throws RemoteException {
            LogUtils.gaodeLog(TAG, "isCameraConnected 摄像头是否已连接 : " + DeviceConnectManager.getInstance().isConnect());
            // The answer comes from DeviceConnectManager, which falls back to false about 2000 ms
            // after the last accepted setConnect(true).
            return DeviceConnectManager.getInstance().isConnect();
        }


        @Override
        public boolean isCameraOpened(String packageName) throws RemoteException {
            LogUtils.gaodeLog(TAG, "isCameraOpened 摄像头是否已打开 bPaused : " + isCameraOpened);
            return isCameraOpened;
        }

        @Override
        public boolean initCamera(String packageName, GDArCameraParam param, Surface surface) throws RemoteException {
            LogUtils.gaodeLog(TAG, "initCamera 初始化摄像头参数 clientId : " + packageName + "---" + "GDArCameraParam=" + param.toString());
            // param and surface are only logged; clearing memoryFile forces the region to be
            // rebuilt and onOpened to be sent again on the next frame.
            memoryFile = null;
            return true;
        }

        @Override
        public boolean openCamera(String packageName) throws RemoteException {
            //设备连接上时,直接打开摄像头
            if (DeviceConnectManager.getInstance().isConnect()) {
                // When the device is not connected, isCameraOpened keeps its earlier value, so a
                // camera opened before still returns true.
                isCameraOpened = true;
            }
            LogUtils.gaodeLog(TAG, "openCamera 打开摄像头 : " + isCameraOpened);
            return isCameraOpened;
        }

        @Override
        public boolean closeCamera(String packageName) throws RemoteException {
            // The result is always true, because the flag was just set to false.
            isCameraOpened = false;
            LogUtils.gaodeLog(TAG, "closeCamera 关闭摄像头 : " + !isCameraOpened);
            return !isCameraOpened;
        }

        @Override
        public boolean unInitCamera(String packageName) throws RemoteException {
            LogUtils.gaodeLog(TAG, "closeCamera 释放占用的摄像头资源 : ");
            memoryFile = null;
            igdCameraStateCallBack = null;
            return true;
        }

        @Override
        public boolean isSupportArNavi(String packageName) throws RemoteException {
            return true;
        }
    };

    /**
     * Static, so it is shared by every instance; while it is null, inputYuvData returns at once.
     * It is cleared on unregister, on unInitCamera and when a frame write throws.
     */
    private static IGDCameraStateCallBack igdCameraStateCallBack;
    private long lastHandleYuvDataTime;
    private int requireFrameRate;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.gaodeLog(TAG, "onBind:" + intent.getPackage());
        return iBinder;
    }


    private void transmitYUVData(byte[] yuvData, int width, int height, int type) {
        try {
            if (inputYuvDataD(yuvData, width, height, type) != 0) {
                inputYuvDataD(yuvData, width, height, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 for null data without calling inputYuvData, and 0 otherwise once the call has
     * returned.
     */
    public int inputYuvDataD(byte[] yuvData, int width, int height, int type) {
        if (yuvData == null) {
            return -1;
        }
        inputYuvData(yuvData, width, height, type);
        return 0;
    }

    int count = 0;
    long startTime = 0;

    /**
     * Counts incoming frames in a window that starts on the first call after a reset; once more
     * than 1000 ms have passed, it logs the count and starts over. For example, 30 calls over 1.01
     * s log 30.
     */
    private void printHz(byte[] yuvData) {
        if (count < 1) {
            startTime = System.currentTimeMillis();
        }
        count++;
        long endTime = System.currentTimeMillis();
        if (endTime - startTime > 1000) {
            LogUtils.gaodeLog(TAG, "输入帧率 " + count + " datasize " + yuvData.length);
            count = 0;
            startTime = System.currentTimeMillis();
        }
    }

    int sentCount = 0;
    long sentStartTime = 0;

    /**
     * Same windowed count as printHz, but only for frames actually written to shared memory.
     */
    private void printSentHz(byte[] yuvData) {
        if (sentCount < 1) {
            sentStartTime = System.currentTimeMillis();
        }
        sentCount++;
        long endTime = System.currentTimeMillis();
        if (endTime - sentStartTime > 1000) {
            LogUtils.gaodeLog(TAG, "实际帧率 " + sentCount + " datasize " + yuvData.length);
            sentCount = 0;
            sentStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Calls MemoryFile's non-public getFileDescriptor through reflection and dups the result,
     * giving a descriptor that can be passed over binder. Any failure, including a null
     * memoryFile, is logged and yields null.
     */
    public ParcelFileDescriptor getParcelFileDescriptor() throws RemoteException {
        LogUtils.gaodeLog(TAG, "==getParcelFileDescriptor==  Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
        try {
            Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            FileDescriptor fd = (FileDescriptor) method.invoke(memoryFile);
            return ParcelFileDescriptor.dup(fd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int success = -1;
    public static int fail = -2;

    /**
     * A frame is dropped unless a callback is registered, the camera is opened (except on
     * rk3328-box), the region exists, the data is non-null, the size check passes, and the
     * frame-rate limit and the header both allow writing.
     */
    public void inputYuvData(byte[] yuvData, int width, int height, int yuvType) {
        if (igdCameraStateCallBack == null) {
            LogUtils.d("YUVService", "mAidlDataCallback == null");
            return;
        }
        if (!Build.MODEL.equals("rk3328-box")) {

            if (!isCameraOpened) {
                return;
            }
        }
        // The header is written before onOpened so the region starts marked readable. onOpened
        // receives the duplicated descriptor plus this frame's length, width and height, with
        // format YV12. If creating the MemoryFile throws, memoryFile stays null, the check below
        // drops the frame, and the next frame tries again.
        if (memoryFile == null) {
            try {
                memoryFile = new MemoryFile(YUV_SHARE_MEMORY_NAME, memoryLength);
                LogUtils.gaodeLog(TAG, "MemoryFile create success");
                SharedMemUtils.setCanRead(shareByte);
                memoryFile.writeBytes(shareByte, 0, 0, 2 * 10);

                arCameraOpenResultParam.setImageSize(yuvData.length);
                arCameraOpenResultParam.setImageWidth(width);
                arCameraOpenResultParam.setImageHeight(height);
                arCameraOpenResultParam.setImageFormat(ImageFormat.YV12.getFormat());
                LogUtils.gaodeLog(TAG, "MemoryFile create " + arCameraOpenResultParam.toString());
                igdCameraStateCallBack.onOpened(getParcelFileDescriptor(), arCameraOpenResultParam, YUV_SHARE_MEMORY_NAME);
            } catch (IOException | RemoteException e) {
                e.printStackTrace();
                LogUtils.gaodeLog(TAG, "exception = " + e.getMessage());
            }
        }

        if (memoryFile == null) {
            LogUtils.gaodeLog(TAG, "this.memoryFile == null");
            return;
        }

        if (yuvData == null) {
            LogUtils.gaodeLog(TAG, "data.length error = " + yuvData);
            return;
        }

        if (memoryLength_new > memoryLength) {
            LogUtils.gaodeLog(TAG, "data.length > this.memoryLength" + memoryLength_new + memoryLength);

            return;
        }
        // Frame data starts at byte 20 so the header is never overwritten; if canWrite is false
        // for the header just read, the frame is skipped and only logged.
        if (needTransmitYUV()) {
            try {
                memoryFile.readBytes(shareByte, 0, 0, 2 * 10);

                if (SharedMemUtils.canWrite(shareByte)) {

                    printSentHz(yuvData);
                    memoryFile.writeBytes(yuvData, 0, 2 * 10, yuvData.length);

                    SharedMemUtils.setCanRead(shareByte);
                    memoryFile.writeBytes(shareByte, 0, 0, 2 * 10);

                } else {
                    LogUtils.gaodeLog(TAG, "不可写入 " + yuvData.length);

                }
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.gaodeLog(TAG, "IOException = " + e.getMessage());
                igdCameraStateCallBack = null;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.gaodeLog(TAG, "RemoteException = " + e.getMessage());
                igdCameraStateCallBack = null;
            }
        }
    }


    /**
     * With requireFrameRate at 25, the minimum gap is 1000/25 = 40 ms, so a frame 30 ms after the
     * last one sent is skipped. If the clock reads earlier than lastHandleYuvDataTime, or
     * requireFrameRate is 0 or less, the frame passes and the timestamp is left unchanged.
     */
    private boolean needTransmitYUV() {
        long currentTimeMillis = System.currentTimeMillis();
        if (lastHandleYuvDataTime <= currentTimeMillis) {
            if (requireFrameRate > 0) {
                //目标帧率
                if (currentTimeMillis - lastHandleYuvDataTime < 1000 / requireFrameRate) {
                    //跳过1帧
                    LogUtils.gaodeLog(TAG, "needTransmitYUV false");
                    return false;
                }
                lastHandleYuvDataTime = currentTimeMillis;
            }
        }
        return true;
    }

    private int memoryLength_new;

    private ArCameraOpenResultParam arCameraOpenResultParam;
}
