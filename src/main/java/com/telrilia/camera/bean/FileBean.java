package com.telrilia.camera.bean;

/**
 * A file on the camera's card as the lists show it. fileType: 0 video, 1 locked, 3 photo, 4 rear video.
 */
public class FileBean {
    public String fileName;
    public int fileType;
    public int duration;
    public int fileIndex;
    public long fileSize;
    public int year, month, day, hour, minute, sencond;
    public long dayTime;
}
