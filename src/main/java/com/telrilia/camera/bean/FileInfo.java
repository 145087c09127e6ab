/*
 * Serializable holder of a file size plus filelength, frame rate and resolution integers.
 */
package com.telrilia.camera.bean;

import java.io.Serializable;

public class FileInfo implements Serializable {

	public long filesize;//文件大小
	public int filelength;
	public int framerate;//视频帧率
	public int resolution;//视频分辨率
}
