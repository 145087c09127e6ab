/*
 * Constants shared by the remote protocol: broadcast action names, bundle keys, error codes,
 * remote command codes, camera ids, media return types and float-window extra keys.
 */
package com.telrilia.camera.aidlprotocol.util;

public class ProtocolConst {
	/**
	 * Action strings, one per direction of the broadcast channel.
	 */
	public static final String LORVIVAN_BROADCAST_SEND = "LORVIVAN_BROADCAST_SEND";
	public static final String LORVIVAN_BROADCAST_RECV = "LORVIVAN_BROADCAST_RECV";
	//key---state
	public static final String KEY_REQUEST = "RequestBean";
	public static final String KEY_REPLY = "ReplyBean";
	public static final String KEY_STATE = "state";

	//error code
	public static final int ERROR_PROCESSING = 66;
	/**
	 * Error codes are not contiguous: 1–3, then 66 for a request still in progress and 210 for a
	 * null argument.
	 */
	public static final int ERROR_NO_SDCARD = 1;
	public static final int ERROR_NO_INIT = 2;
	public static final int ERROR_TAKE_FAIL = 3;
	public static final int ERROR_ARGUMENT_IS_NULL = 210;

	//cmd code
	/**
	 * 图传开关
	 */
	public static final int REMOTE_CMD_OPEN_REC = 1;
	public static final int REMOTE_CMD_CLOSE_REC = 2;
	/**
	 * 声音开关
	 */
	public static final int REMOTE_CMD_OPEN_SOUND_REC = 3;
	public static final int REMOTE_CMD_CLOSE_SOUND_REC = 4;

	public static final int REMOTE_CMD_VIDEO_LOCK = 5;
	/**
	 * Paired commands are not consecutive: lock is 5 but unlock is 51, and exit is 6 but open is
	 * 61. Always compare against the constants, never against ranges.
	 */
	public static final int REMOTE_CMD_VIDEO_UNLOCK = 51;
	/**
	 * 退出APP
	 */
	public static final int REMOTE_CMD_EXIT_APP = 6;
	public static final int REMOTE_CMD_OPEN_APP = 61;
	/**
	 * 切换摄像头
	 */
	public static final int REMOTE_CMD_TOGGLE_CAMERA=7;
	public static final int REMOTE_CMD_TOGGLE_CAMERA_FRONT = 8;
	public static final int REMOTE_CMD_TOGGLE_CAMERA_AFTER = 9;
	//拍照
	public static final int REMOTE_CMD_TAKE_PHOTO = 10;
	/**
	 * A second photo command with its own code, 21.
	 */
	public static final int REMOTE_CMD_TAKE_PHOTO2 = 21;
	//同步状态
	public static final int REMOTE_CMD_SYNC_STATE = 11;
	//出错信息
	public static final int REMOTE_CMD_ERROR = 12;
	public static final int REMOTE_CMD_START_REC_VIDEO = 13;
	public static final int REMOTE_CMD_END_REC_VIDEO = 14;

	/**
	 * 自定义命令
	 */
	public static final int REMOTE_CMD_GET_VIDEO_LIST = 15;
	public static final int REMOTE_CMD_LOAD_VIDEO_FOR_NAME = 16;
	public static final int REMOTE_CMD_REC_VIDEO_FOR_DURATION = 17;
	public static final int REMOTE_CMD_SURFACE = 18;
	/**
	 * ADAS状态同步
	 */
	public static final int REMOTE_CMD_ADAS_STATE = 19;
	//开关浮窗
	public static final int REMOTE_CONTROL_FLOATWIDNOW = 22;
	/**
	 * These camera ids (rear 1, front 2) differ from the media return types below (front 0, rear
	 * 1), so the two sets must not be mixed.
	 */
	public static final int CAMERA_AFTER = 1;
	public static final int CAMERA_FRONT = 2;

	//视频、图片返回类型
	public static final int EXTRA_VIDEO_TYPE_FRONT =0;
	public static final int EXTRA_VIDEO_TYPE_AFTER =1;
	public static final int EXTRA_VIDEO_TYPE_LOCK =2;
	public static final int EXTRA_VIDEO_TYPE_PIC =3;

	public static final String CAMERA_TOGGLE_KEY = "camera_toggle_key";

	//extra
	public static final String EXTRA_FLOAT_WINDOW_X = "float_window_x";
	/**
	 * Extra keys carrying the float window's position, size and visibility, plus the surface for
	 * REMOTE_CMD_SURFACE.
	 */
	public static final String EXTRA_FLOAT_WINDOW_Y = "float_window_y";
	public static final String EXTRA_FLOAT_WINDOW_WIDTH = "float_window_width";
	public static final String EXTRA_FLOAT_WINDOW_HEIGHT = "float_window_height";
	public static final String EXTRA_FLOAT_WINDOW_IS_SHOW = "float_window_is_show";
	public static final String EXTRA_SURFACE = "surface";
}
