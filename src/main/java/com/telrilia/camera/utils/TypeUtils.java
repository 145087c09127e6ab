package com.telrilia.camera.utils;

/**
 * 对外提供功能类型
 */
public class TypeUtils {
    //拍照
    public static final int GET_PIC=1217;
    //录像
    public static final int GET_VIDEO=1218;
    //获取录像时长
    public static final int GET_VIDEO_DIRUTION=1219;
    //设置录像时长
    public static final int SET_VIDEO_DIRUTION=1220;
    //获取静音状态
    public static final int GET_MUTE=1221;
    //设置静音状态
    public static final int SET_MUTE=1222;
    //获取g_sensor灵敏度
    public static final int GET_G_SENSOR=1223;
    //设置g_sensor灵敏度
    public static final int SET_G_SENSOR=1224;
    //获取录像状态
    public static final int GET_VIDEO_STATE=1225;
    //设置录像状态
    public static final int SET_VIDEO_STATE=1226;

}
