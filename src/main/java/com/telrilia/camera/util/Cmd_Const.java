/*
 * Holds the integer codes shared between the camera app and the device command layer: modes,
 * record and playback states, command ids, file types, and result or error codes. Many names are
 * aliases of MODEL_STATE_ON and MODEL_STATE_OFF. The same number recurs across groups, so a value
 * only has meaning together with the group it was read from.
 */
package com.telrilia.camera.util;

public class Cmd_Const {
    /**
     * 通用常量
     */
    public static final int MODEL_STATE_ON = 1;
    /**
     * Base of the on/off aliases below; CAMERA_MODEL_NORMAL, PREVIEW_MODEL, MUTE_STATE_OFF,
     * FLIP_STATE_OFF, MIRROR_STATE_OFF and LOCK_STATE_OFF all equal this 0.
     */
    public static final int MODEL_STATE_OFF = 0;

    //    录像
    public static final int RECORD_STATE_ON = 1;
    //    停止录像
    public static final int RECORD_STATE_OFF = 0;

    public static final int FILE_PLAY = 1;     //播放
    /**
     * Pause is 0 here while BACK_STATE_PAUSE below is 2, so file play flags and playback states
     * cannot be compared with each other.
     */
    public static final int FILE_PAUSE = 0;     //暂停


    /**
     * 相机模式
     */
    public static final int CAMERA_MODEL_NORMAL = MODEL_STATE_OFF;     //正常模式
    public static final int CAMERA_MODEL_PLAYBACK = MODEL_STATE_ON;     //回放模式

    /**
     * 相机的工作模式
     */
    public static final int PREVIEW_MODEL = MODEL_STATE_OFF;    //录制模式
    /**
     * Holds the same value 1 as CAMERA_MODEL_PLAYBACK, and PREVIEW_MODEL matches
     * CAMERA_MODEL_NORMAL, so the two mode groups agree by value.
     */
    public static final int PLAY_BACK_MODEL = MODEL_STATE_ON;   //回放模式

    /**
     * 视频的Index
     */
    public static final int DCIM_TYPE_FRONT = 0;//前路视频，手机版导航；车机版车内
    public static final int DCIM_TYPE_AFTER = 1;//后路视频，手机版无；车机版车外

    /**
     * 回放分支
     */
    public static final int BACK_STATE_PLAYING = 1;                //正在播放
    public static final int BACK_STATE_PAUSE = 2;                //暂停
    /**
     * Stop takes 0, so the playback states run 0 for stop, 1 for playing and 2 for pause.
     */
    public static final int BACK_STATE_STOP = 0;                    //停止


    /**
     * Two constants share this declaration; the YUV and LIBS_VAL pairs below follow the same 0/1
     * order, with I420 before YV12.
     */
    public static final int PREVIEW_MODEL_H264 = 0, PREVIEW_MODEL_MJPEG = 1;//预览模式
    public static final int YUV_FORMART_I420 = 0, YUV_FORMART_YV12 = 1;//YUV格式
    /**
     * LIBS_VAL_SET_SIZE extends the LIBS_VAL pair with a third value, 2, which has no YUV_FORMART
     * counterpart.
     */
    public static final int LIBS_VAL_I420 = 0, LIBS_VAL_YV12 = 1, LIBS_VAL_SET_SIZE = 2;


    /**
     * Wifi的状态
     */
    public static final int WIFI_STATE_OFF = 0;    //网络没有打开
    public static final int WIFI_STATE_UNCONNECT = 1;    //网络没有连接
    public static final int WIFI_STATE_CONNECT = 2;    //网络已经连接
    public static final int WIFI_STATE_PLAY_BACK = 3;    //网络回放连接中

    /**
     * 录像状态
     */
    public static final int START_RECORD = 21;
    /**
     * START_RECORD's 21 equals CAM_SET_PLAY_FB, so recording states must not be mixed with command
     * ids.
     */
    public static final int STOP_RECORD = 22;
    /**
     * 底层命令的Type
     */
    public static final int FILE_TYPE_VIDEO_FRONT = 0;
    /**
     * Each CMD_FILE_TYPE name aliases the FILE_TYPE value above it; the type values are 0, 1, 3
     * and 4, and no type 2 is defined here.
     */
    public static final int CMD_FILE_TYPE_DCIM = FILE_TYPE_VIDEO_FRONT;         //live720P/CMD_FILE_TYPE_DCIM
    public static final int FILE_TYPE_LOCK = 1;
    public static final int CMD_FILE_TYPE_LOCK = FILE_TYPE_LOCK;                 //DCIM/CMD_FILE_TYPE_LOCK
    public static final int FILE_TYPE_PICTURE = 3;
    public static final int CMD_FILE_TYPE_PHOTO = FILE_TYPE_PICTURE;            //Photo/CMD_FILE_TYPE_PHOTO
    public static final int FILE_TYPE_VIDEO_AFTER = 4;                             //poker/CMD_FILE_TYPE_AFTER

    /**
     * The only negative value in this class, so it cannot collide with any command id, type or
     * state.
     */
    public static final int CMD_SEND_ERROR = -1;


    /**
     * Command ids run contiguously from 0 to 21, with no gaps or repeats.
     */
    public static final int CAM_SET_MODE = 0;
    public static final int CAM_SET_REC = 1;
    public static final int CAM_SET_LOCK = 2;            //手动锁定当前文件。仅能在录制时锁定录制文件
    public static final int CAM_SET_PLAY = 3;//切换到回放模式
    public static final int CAM_PLAY_CUR = 4;//回放当前文件
    public static final int CAM_SET_WATER = 5;
    public static final int CAM_SET_MUTE = 6;
    public static final int CAM_SET_PICTURE = 7;
    public static final int CAM_PLAY_NEXT = 8;
    public static final int CAM_PLAY_PREV = 9;
    public static final int CAM_SET_DURATION = 10;
    public static final int CAM_SET_TIME = 11;
    public static final int CAM_PLAY_FILE = 12;
    public static final int CAM_SET_GPS = 13;
    public static final int CAM_SET_GSENSOR_LEVEL = 14;
    public static final int CAM_SET_FORMAT = 15;
    public static final int CAM_SET_MOTION_DETECT = 16;
    public static final int CAM_SET_PASSWARD = 17;
    public static final int CAM_SET_DEL_FILE = 18;//删除文件
    public static final int CAM_SET_DEL_ALL = 19;//删除当前文件夹及子文件夹所有文件
    public static final int CAM_SET_PLAY_FF = 20;//快进
    public static final int CAM_SET_PLAY_FB = 21;//快退

    /**
     * 数据通用常量
     */
    public static final int NOT_USE = 0;
    /**
     * NOT_RECORD and RECORDING form a 0/1 pair with the same values as RECORD_STATE_OFF and
     * RECORD_STATE_ON.
     */
    public static final int NOT_RECORD = 0;
    public static final int RECORDING = 1;

    public static final int FILE_BYTE_SIZE = 6;

    /**
     * 录像快照设置
     */
    public static final int MUTE_STATE_OFF = MODEL_STATE_OFF;
    /**
     * These switch states reuse the MODEL_STATE pair, so each ON is 1 and each OFF is 0.
     */
    public static final int MUTE_STATE_ON = MODEL_STATE_ON;
    public static final int FLIP_STATE_ON = MODEL_STATE_ON;
    public static final int FLIP_STATE_OFF = MODEL_STATE_OFF;
    public static final int MIRROR_STATE_ON = MODEL_STATE_ON;
    public static final int MIRROR_STATE_OFF = MODEL_STATE_OFF;
    public static final int LOCK_STATE_ON = MODEL_STATE_ON;
    public static final int LOCK_STATE_OFF = MODEL_STATE_OFF;

    /**
     * 初始化预览回调
     */
    public static final int INIT_SUCCESS = 0;//初始化完成
    /**
     * Zero means success, and 1 to 3 name which initialization step failed.
     */
    public static final int INIT_ERROR_NOT_FIND_DEVICE = 1;//没有找到设备
    public static final int INIT_ERROR_OPEN_PREVIEW_FAIL = 2;//打开预览失败
    public static final int INIT_ERROR_OPEN_CMD_FAIL = 3;//打开命令连接失败
    /**
     * 命令执行错误回调码
     */
    public static final int PLACK_BACK_ERROR_UNDETECTED_TF = 0;//没有检测到TF卡
    public static final int PLACK_BACK_ERROR_WIFI_MODEL = 1;//Wifi模式下不允许更改模式

    /**
     * 小视频错误回调码
     */
    public static final int SMALL_VIDEO_DURATION_TOO_LONG = 1;//时长过长
    public static final int SMALL_VIDEO_DURATION_TOO_SMALL = 2;//时长过短
    public static final int SMALL_VIDEO_RECORDING = 3;//录制中
    public static final int SMALL_VIDEO_UNDETECTED_RECORDER = 4;//未检测到录制时
    public static final int SMALL_VIDEO_CMD_UNINIT = 5;//命令未初始化
    public static final int SMALL_VIDEO_DOWNLOAD_FAIL = 6;//下载失败
    public static final int SMALL_VIDEO_RECORD_STOP = 7;//重新录制
    public static final int SMALL_VIDEO_FILE_EXIXT = 8;//文件已经存在
    public static final int SMALL_VIDEO_OPEN_FAIL = 9;//打开文件失败
    public static final int SMALL_VIDEO_VERSION_IS_TOO_LOW = 10;//小视频模式版本过低，请升级版本
    /**
     * Small-video errors use 1 to 10 for named causes and jump to 100 for anything else.
     */
    public static final int SMALL_VIDEO_OTHER = 100;//其他未知


    /**
     * 下载文件时下载失败原因
     */
    public static final int DOWNLOAD_FILE_ERROR_FILE_EXIXT = 0;//文件已存在，下载取消
    public static final int DOWNLOAD_FILE_ERROR_OPEN_FAIL = 1;//本地文件打开失败
    public static final int DOWNLOAD_FILE_ERROR_DOWNLOAD_FAIL = 2;//下载失败
    /**
     * Download failure reasons start at 0, unlike the small-video and upgrade codes, which start
     * at 1.
     */
    public static final int DOWNLOAD_FILE_ERROR_OTHER = 3;//其它原因

    /**
     * 底层文件写进设备代码
     */
    public static final int DEV_UPGRADE_FILE_NOT_EXISTS = 1;//文件不存在
    public static final int DEV_UPGRADE_IO_EXCEPTION = 2;//网络连接断开
    public static final int DEV_UPGRADE_SENDING = 3;//写入中
    public static final int DEV_UPGRADE_FILE_WRITE_ERROR = 4;//写入失败
    public static final int DEV_UPGRADE_FILEPATH_IS_EMPTY = 5;//路径为空
    public static final int DEV_UPGRADE_VERSION_NOT_SUPPER = 6;//评估版版本不支持
    public static final int DEV_UPGRADE_NOT_DETECTED_TF = 7;//升级过程中拔卡

    /**
     * The start signal 255 sits apart from the upgrade error codes 1 to 7.
     */
    public static final int DEV_UPGRADE_START = 255;//写入开始

    /**
     * 底层文件校验代码。
     */

    public static final int DEV_FILE_CHECK_SUCCESS = 244;//文件为对应版本
    public static final int DEV_FILE_CHECK_FAIL = 233;//文件为非对应版本
    public static final int DEV_FILE_CHECK_NOT_DETECTED_TF = 222;//未检测到TF卡
}
