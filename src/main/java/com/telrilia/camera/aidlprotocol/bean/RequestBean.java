/*
 * Carries one parsed remote command from the parser to its handler: the option code, the request
 * type, and extra fields that only some options fill. ProtocolSpeech creates a bean for each
 * command string and sets option and requestType. Depending on the option, it then adds a video
 * type, video name, duration or the float-window fields before it passes the bean on. The surface
 * field is never set by ProtocolSpeech, which hands the Surface to the handler as a separate
 * argument.
 */
package com.telrilia.camera.aidlprotocol.bean;

import android.view.Surface;

public class RequestBean {
    //请求类型 AIDL 和 广播
    public static final int REQUEST_TYPE_AIDL = 1;
    /**
     * ProtocolSpeech copies requestType straight from the JSON without comparing it to these two
     * constants.
     */
    public static final int REQUEST_TYPE_BROADCAST = 2;
    private int option;
    /**
     * -1 means no type was read; it also stays -1 when "option" fails to parse, because the parser
     * then skips reading "requestType".
     */
    private int requestType = -1;
    private Surface surface;
    /**
     * 悬浮窗控制：是否显示、大小和位置
     */
    private boolean floatWindowIsShow = false;
    /**
     * These stay hidden and zero unless the float-window command reads all five JSON fields,
     * because the parser calls the setters only after every read succeeds.
     */
    private int floatWindowWidth = 0;
    private int floatWindowHight = 0;
    private int floatWindowX = 0;
    private int floatWindowY = 0;

    /**
     * 录制时长
     */
    private long duration;

    /**
     * Set only for the video-list command, where a missing "videoType" key gives -1.
     */
    private int videoType;
    //    视频名称
    private String videoName;

    public Surface getSurface() {
        return surface;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public long getDuration() {

        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getVideoType() {
        return videoType;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public boolean isFloatWindowIsShow() {
        return floatWindowIsShow;
    }

    public int getFloatWindowWidth() {
        return floatWindowWidth;
    }

    public int getFloatWindowHight() {
        return floatWindowHight;
    }

    public int getFloatWindowX() {
        return floatWindowX;
    }

    public int getFloatWindowY() {
        return floatWindowY;
    }

    public void setFloatWindowIsShow(boolean floatWindowIsShow) {
        this.floatWindowIsShow = floatWindowIsShow;
    }

    public void setFloatWindowWidth(int floatWindowWidth) {
        this.floatWindowWidth = floatWindowWidth;
    }

    public void setFloatWindowHight(int floatWindowHight) {
        this.floatWindowHight = floatWindowHight;
    }


    public void setFloatWindowX(int floatWindowX) {
        this.floatWindowX = floatWindowX;
    }


    public void setFloatWindowY(int floatWindowY) {
        this.floatWindowY = floatWindowY;
    }

    @Override
    public String toString() {
        // Only option appears in the output, so logged beans show none of the other fields.
        return "RequestBean{" +
                ", option=" + option +
                '}';
    }
}
