/*
 * Holds the shared names for the broadcast protocol: the two action strings, the extra keys used
 * by the receiver, parser and reply sender, the op codes carried in EXTRA_OP, and the log file
 * name. Incoming commands are parsed by matching EXTRA_OP against these op codes, and outgoing
 * status and reply intents are filled under these extra keys.
 */
package com.telrilia.camera.thirdparty.ruijie;

public class RuiJieBroadConst {

    public static String LOG_NAME = "ruijieLog";


    //打开前后摄像头，音频录制；后摄像头，带ADAS带DMS
    public static final int OP_OPEN_FRONT_CAMERA = 0x0;
    /**
     * Op codes are used as switch case labels in the parser, so every value must stay distinct;
     * 0x9 sits outside the 0x0 to 0x8 run.
     */
    public static final int OP_OPEN_AFTER_CAMERA = 0x9;

    //CLOSE_CAMERA：关闭摄像头，音频录制；
    public static final int OP_CLOSE_CAMERA = 0x1;

    //CAPTURE_PHOTO：拍照上传；
    public static final int OP_CAPTURE_PHOTO = 0x2;

    //START_CAPTURE_VIDEO：延时摄影模式，即快拍录像，设置帧率间隔；
    public static final int OP_START_CAPTURE_VIDEO = 0x3;

    //STOP_CAPTURE_VIDEO：延时摄影模式，即快拍录像；
    public static final int OP_STOP_CAPTURE_VIDEO = 0x4;

    //START_REC：录音；
    public static final int OP_START_REC = 0x5;

    //STOP_REC ：结束录音,仅在打开摄像头时有效；
    public static final int OP_STOP_REC = 0x6;

    //CLOSE_VOICE：关闭看看麦克风声音；
    public static final int OP_CLOSE_VOICE = 0x7;

    //OPEN_VOICE ：打开看看麦克风声音；
    public static final int OP_OPEN_VOICE = 0x8;


    public static String VOICE_CONTROL_ACTION = "com.reglink.apps.Voice";

    /**
     * The app listens on the SEND action for incoming commands and sends status and replies on the
     * RECV action.
     */
    public static String REGLINK_BROADCAST_SEND = "REGLINK_BROADCAST_SEND";
    public static String REGLINK_BROADCAST_RECV = "REGLINK_BROADCAST_RECV";
    public static String KEY_TYPE = "KEY_TYPE";
    public static String EXTRA_OP = "EXTRA_OP";
    public static String EXTRA_CMD_SEQ = "EXTRA_CMD_SEQ";

    /**
     * Both status keys resolve to the same extra name: the status broadcast stores an int under it
     * and the reply stores a boolean, so a reader must pick the type by KEY_TYPE.
     */
    public static String EXTRA_STATUS_INT = "EXTRA_STATUS";
    public static String EXTRA_RECORD_STATUS = "EXTRA_RECORD_STATUS";

    public static String EXTRA_STATUS_BOOLEAN = "EXTRA_STATUS";
    public static String EXTRA_PACKAGE = "EXTRA_PACKAGE";
    public static String EXTRA_VENDOR = "EXTRA_VENDOR";
    public static String EXTRA_MODEL = "EXTRA_MODEL";
    public static String EXTRA_REASON = "EXTRA_REASON";
    public static String EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE";
    public static String EXTRA_MEDIA_TYPE = "EXTRA_MEDIA_TYPE";
    public static String EXTRA_TIME = "EXTRA_TIME";
    public static String EXTRA_FILE = "EXTRA_FILE";

    public static String EXTRA_DURATION = "EXTRA_DURATION";

    public static String EXTRA_LNG = "EXTRA_LNG";
    public static String EXTRA_LAT = "EXTRA_LAT";



}
