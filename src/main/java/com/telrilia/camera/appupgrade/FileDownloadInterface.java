/*
 * Callbacks that report download progress, an offered update, completion with a file path, or
 * failure.
 */
package com.telrilia.camera.appupgrade;

public interface FileDownloadInterface {
	
	public void progress(float progress,long downloadedSize,long apkSize);
	public void update(int versionCode,String url,String desc,String versionName,int fileSize);
	public void complete(String path);
	public void fail(int errorCod,String errorMessage);
}
