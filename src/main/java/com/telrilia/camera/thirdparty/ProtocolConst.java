/*
 * Integer option codes that a RequestBean carries, that are copied into each ReplyBean, and that
 * CmdProcess.nextProcess switches on. Commands use the range 1 to 17, and 51 and 61 are the unlock
 * and open-app partners of 5 and 6. The class also holds small-clip video type values and string
 * keys.
 */
package com.telrilia.camera.thirdparty;

public class ProtocolConst {
    /**
     * Values must stay distinct, because each one is a separate case label in nextProcess.
     */
    public static final int REMOTE_CMD_OPEN_REC = 1;//打开录制
    public static final int REMOTE_CMD_CLOSE_REC = 2;//关闭录制
    public static final int REMOTE_CMD_OPEN_SOUND_REC = 3;//打开录音
    public static final int REMOTE_CMD_CLOSE_SOUND_REC = 4;//关闭录音
    public static final int REMOTE_CMD_VIDEO_LOCK = 5;// 视频加锁
    public static final int REMOTE_CMD_VIDEO_UNLOCK = 51;// 取消视频加锁
    public static final int REMOTE_CMD_EXIT_APP = 6;//退出APP 到 home
    public static final int REMOTE_CMD_OPEN_APP = 61;//打开APP

    public static final int REMOTE_CMD_TOGGLE_CAMERA = 7;//前后置摄像头切换
    public static final int REMOTE_CMD_TOGGLE_CAMERA_FRONT = 8;//前置摄像头
    public static final int REMOTE_CMD_TOGGLE_CAMERA_AFTER = 9;//后置摄像头
    public static final int REMOTE_CMD_TAKE_PHOTO = 10;//拍照
    public static final int REMOTE_CMD_SYNC_STATE = 11;//同步状态
    public static final int REMOTE_CMD_ERROR = 12;//错误

    //小视频录制参数
    public static final int EXTRA_VIDEO_TYPE_FRONT=0;
    public static final int EXTRA_VIDEO_TYPE_AFTER=1;
    public static final int EXTRA_VIDEO_TYPE_LOCK=2;
    public static final int EXTRA_VIDEO_TYPE_PIC=3;
    public static final int REMOTE_CMD_START_REC_VIDEO = 13;//录制小视频
    public static final int REMOTE_CMD_END_REC_VIDEO = 14;//结束录制小视频
    public static final int REMOTE_CMD_GET_VIDEO_LIST = 15;// 获取 回放视频列表
    public static final int REMOTE_CMD_LOAD_VIDEO_FOR_NAME = 16;// 根据视频名字 下载 视频
    public static final int REMOTE_CMD_REC_VIDEO_FOR_DURATION = 17;// 根据 时长 下载 视频



    /**
     * String keys, separate from the integer option codes.
     */
    public static final String KEY_STATE = "state";
    public static final String CAMERA_TOGGLE_KEY = "camera_toggle_key";

    public static final int CAMERA_FRONT=2;
    public static final int CAMERA_AFTER=1;

    public static final String KEY_REQUEST ="RequestBean";
    public static final String KEY_REPLY ="ReplyBean";

}
