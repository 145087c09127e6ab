/*
 * Mutable holder for one APK upgrade: its version details, where it is fetched from and saved to,
 * and how far its download has got. Values are set and read through plain getters and setters,
 * with no checks and no locking.
 */
package com.telrilia.camera.appupgrade;

public class DownloadApkBean {
	/**
	 * These are public static but not final, so any code can reassign them. They are distinct from
	 * each other and from the initial state of -1.
	 */
	public static int DOWNLOADING = 10;
	public static int NOT_DOWNLOAD = 20;
	/**
	 * The download id, state and start time begin at -1 rather than zero, so a fresh bean can be
	 * told apart from one whose values were set to zero.
	 */
	private int downloadId = -1;
	private int state = -1;
	/**
	 * Progress, sizes and version code begin at zero, and the strings begin at null. Setters store
	 * whatever they are given, so nothing ties downloadedFileSize to apkSize or keeps progress
	 * within a range.
	 */
	private float currentProgress = 0.0f;
	private long apkSize = 0l;
	private long downloadedFileSize = 0l;
	private String apkName = null;
	private String downloadPath = null;
	private String localPath = null;
	private String apkDesc = null;
	private int versionCode = 0;
	private String versionName = null;
	private String apkPkgName = null;
	private long startDownloadTime =-1;
	
	

	public long getStartDownloadTime() {
		return startDownloadTime;
	}

	public void setStartDownloadTime(long startDownloadTime) {
		this.startDownloadTime = startDownloadTime;
	}

	public void setDownloadId(int downloadId) {
		this.downloadId = downloadId;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setCurrentProgress(float currentProgress) {
		this.currentProgress = currentProgress;
	}

	public void setApkSize(long apkSize) {
		this.apkSize = apkSize;
	}

	public void setDownloadedFileSize(long downloadedFileSize) {
		this.downloadedFileSize = downloadedFileSize;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setApkDesc(String apkDesc) {
		this.apkDesc = apkDesc;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setApkPkgName(String apkPkgName) {
		this.apkPkgName = apkPkgName;
	}


	public int getDownloadId() {
		return downloadId;
	}

	public int getState() {
		return state;
	}

	public float getCurrentProgress() {
		return currentProgress;
	}

	public long getApkSize() {
		return apkSize;
	}

	public long getDownloadedFileSize() {
		return downloadedFileSize;
	}

	public String getApkName() {
		return apkName;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getApkDesc() {
		return apkDesc;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getApkPkgName() {
		return apkPkgName;
	}

}
