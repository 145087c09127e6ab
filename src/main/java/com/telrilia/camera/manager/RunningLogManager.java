/*
 * Single shared manager for a running-log file stored under the SD card root. getLogFile finds the
 * file from the settable directory and the fixed name. clearlog and getLogFileSize both work
 * through it and handle an absent file. printBasicInfo joins platform, device model, app and
 * device versions into one line for recordLog.
 */
package com.telrilia.camera.manager;

import android.content.Context;
import android.os.Build;

import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.util.FileUtils;

import java.io.File;

/**
 * Description:运行记录管理类(单例类)
 */

public class RunningLogManager {

	private static RunningLogManager mRunningLogManager = null;
	private String logPath = "/uvccameramjpeg/LOG"; // 定义记录运行日志文件的目录
	private String logFileName = "runningLog.log";   // 定义运行日志的文件名
	private static final String INFORMAT = "yyyy-MM-dd HH:mm:ss SSS"; // 定义时间的格式
	private String tag = "runninglog"; // 输出到控制台用的tag
	private StringBuffer loadLog = null;

	public static RunningLogManager getInstance() {
		if (mRunningLogManager == null) {
			mRunningLogManager = new RunningLogManager();
		}
		return mRunningLogManager;
	}

	/**
	 * 打印设备的基础信息
	 */
	public void printBasicInfo(Context context) {
		String anVersion = Build.VERSION.SDK_INT + "(" + Build.VERSION.RELEASE + ")"; // android版本号
		String devModel = Build.MODEL;  //设备型号
		String appVersion = CameraStateUtil.getVersionName(context); // 应用版本
		String devVersion = CmdManager.getInstance().getDeviceVersion();
		// Gives one line such as "androidVer <sdk>(<release>) devModel <model> appVer <app> devVer
		// <device>".
		String base = "androidVer " + anVersion + " devModel " + devModel + " appVer " + appVersion + " devVer "
				+ devVersion;
		recordLog(base);
	}

	/**
	 * 清空日志
	 */
	public void clearlog() {
		if(getLogFile() != null){
			getLogFile().delete();
		}
	}

	/**
	 * 设置日志输出路径
	 * 
	 * @param path
	 *            日志文件将输出到SDCARD_PATH/path中
	 */
	public void setLogPath(String path) {
		// Appended right after the SD card root, so the path should begin with a slash, as the
		// default does.
		logPath = path;
	}

	public StringBuffer getLoadLog() {
		return loadLog;
	}

	public long getLogFileSize() {
		File file = getLogFile();
		// An absent file counts as size 0.
		return file != null ? file.length() : 0;
	}

	/**
	 * 获得日志文件，不存在时返回null
	 */
	public File getLogFile() {
		// With the defaults the path is the SD card root followed by
		// /uvccameramjpeg/LOG/runningLog.log.
		String fpath = FileUtils.getSDCardRoot() + logPath + "/"
				+ logFileName;
		File file = new File(fpath);
		if (file.exists()) {
			return file;
		} else {
			return null;
		}
	}

	public void recordLog(String msg) {
	}

	public void writeFile(String log) {
	}

}
