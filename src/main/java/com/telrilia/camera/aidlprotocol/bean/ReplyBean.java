package com.telrilia.camera.aidlprotocol.bean;

import java.util.ArrayList;

/**
 * The reply to a remote command, sent to the client as JSON (fastjson, through the getters): the
 * option answered, whether it succeeded with its error id and reason, and the file, file list or
 * ADAS state the option asked for. Null fields are left out.
 */
public class ReplyBean {
    private int option;
    private boolean success;
    private int errorId;
    private String reason;
    private String filePath;
    private ArrayList<String> fileList;
    private String adasState;

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorId() {
        return errorId;
    }

    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public ArrayList<String> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<String> fileList) {
        this.fileList = fileList;
    }

    public String getAdasState() {
        return adasState;
    }

    public void setAdasState(String adasState) {
        this.adasState = adasState;
    }
}
