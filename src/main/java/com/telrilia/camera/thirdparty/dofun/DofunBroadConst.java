package com.telrilia.camera.thirdparty.dofun;

/**
 * ADAS广播
 */
public class DofunBroadConst {
    /**
     * 车道线偏离广播
     */
    public static final String ADAS_WARNING_LANE = "dofun.intent.action.ADAS_WARNING_LANE";
    /**
     * 车道线偏离广播 值
     */
    public static final String EXTRA_STATUS_VALUE = "STATUS_VALUE";
    /**
     * 左侧偏离
     */
    public static final int STATUS_VALUE_LEFT = 1;
    /**
     * 右侧偏离
     */
    public static final int STATUS_VALUE_RIGHT = 2;
    /**
     * 左右都有偏离
     */
    public static final int STATUS_VALUE_LEFT_AND_RIGHT = 3;

    /**
     * 车辆碰撞检测广播
     */
    public static final String ADAS_WARNING_STOPGO = "dofun.intent.action.ADAS_WARNING_STOPGO";

    /**
     * 前方车辆启动广播
     */
    public static final String ADAS_WARNING_CAR = "dofun.intent.action.ADAS_WARNING_CAR";

}
