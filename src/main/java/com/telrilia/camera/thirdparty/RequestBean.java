/*
 * Holds one remote command: the transport type, the option code from ProtocolConst, the seq echoed
 * back in the reply, and small-clip parameters.
 */
package com.telrilia.camera.thirdparty;

public class RequestBean {
    public static final int REQUEST_TYPE_AIDL=1;
    public static final int REQUEST_TYPE_BROADCAST=2;
    /**
     * Stays -1 until it is set; -1 matches neither constant, so CmdProcess sends no reply for such
     * a request.
     */
    private int requestType =-1;

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    private int option;
    private String seq;

    private int videoType;
    private String videoName;
    private long duration;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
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

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getSeq() {
        return seq;
    }

    @Override
    public String toString() {
        // Shows only option and seq, which is what CmdProcess.add writes to its log.
        return "RequestBean{" +
                ", option=" + option +
                ", seq=" + seq +
                '}';
    }
}
