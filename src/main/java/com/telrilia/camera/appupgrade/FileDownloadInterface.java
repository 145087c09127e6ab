package com.telrilia.camera.appupgrade;

public interface FileDownloadInterface {
	
	public void progress(float progress,long downloadedSize,long apkSize);
	public void update(int progress,String localFilePath,String downloadPath,String desc,int state);
	public void complete(String path);
	public void fail(int errorCod,String errorMessage);
}
