/*
 * Downloads a URL into a file and writes bytes to local files. download streams an HTTP body on a
 * new thread in 1024-byte chunks and reports progress, completion or failure to a
 * FileDownloadInterface. writeFileToSDCard writes or appends under external storage on its own
 * thread and reports nothing back. stringInertFile appends on the caller's thread and returns a
 * success flag.
 */
package com.telrilia.camera.appupgrade;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileOper {
	

	/**
	 * Appends the string's bytes, encoded in the platform default charset, to logFile and creates
	 * the file if it is absent. Returns false only when opening or writing throws; a failed close
	 * is just logged.
	 */
	public static boolean stringInertFile(String content ,File logFile){
		FileOutputStream fout = null;
		byte[] buffer = content.getBytes();

		BufferedOutputStream streamWriter = null;
		try {
			fout = new FileOutputStream(logFile, true);
			streamWriter = new BufferedOutputStream(fout);
			streamWriter.write(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (streamWriter != null) {
				try {
					streamWriter.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}

		}
		return true;
	}
	/**
	 * Returns at once. The result arrives on the worker thread through complete, or through fail
	 * with code 0 for a malformed URL or any I/O error.
	 */
	public static void download(final String url, final String folder, final String filename, final FileDownloadInterface mFileDownloadInterface) {

		 Runnable task = new Runnable() {
		 @Override
		 public void run() {
			 try {
				 URL mUrl = new URL(url);
				 HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
				 // Asking for identity encoding keeps the byte counts read here in line with the
				 // reported content length.
				 conn.setRequestProperty("Accept-Encoding", "identity");
				 conn.connect();
				 //获取内容长度
				 long urlLength = conn.getContentLength();
				 InputStream is = conn.getInputStream();
				
				 String filePath = folder;
				 // The folder is created if needed, and an existing file with the same name is
				 // overwritten.
				 File root = new File(filePath);
				 if (!root.exists()) {
				 root.mkdirs();
				 }
				
				 File apkFile = new File(filePath + "/" + filename);
				 filePath = filePath + "/" + filename;
				 FileOutputStream fos = new FileOutputStream(apkFile);
				 long count = 0;
				 byte[] buffer = new byte[1024];
				 
				 int currentProgress = 0; 
				 while (true) {
					 int numRead = is.read(buffer);
					 // read returns -1 at end of stream. Both streams are closed before complete,
					 // so the file is fully written when the callback receives the path.
					 if (numRead <= 0) {
						 fos.close();
						 is.close();
						 Log.e("下载完成", "路径"+filePath);
						 mFileDownloadInterface.complete(filePath);
						 break;
					 }
				
					 count += numRead;
					 // For example, with a length of 2048 the first 1024-byte read gives 50.0, so
					 // progress 50 is reported. Later reads report only when the whole percent
					 // changes. An unknown length of -1 gives a negative value, which the
					 // urlLength check keeps from being reported.
					 float exactProgress = (float) count / urlLength * 100;
					 int progress = (int) exactProgress;
					 //每隔1%更新进度
					 if (urlLength > 0 && progress != currentProgress) {
						 currentProgress = progress;
						 Log.e("下载中", "当前进度:"+exactProgress+urlLength);
						 mFileDownloadInterface.progress(currentProgress,count,urlLength);
					 }
					 fos.write(buffer, 0, numRead);
				
				 }
			 
			 } catch (MalformedURLException e) {
				 e.printStackTrace();
				 mFileDownloadInterface.fail(0,e.getMessage());
					
			 } catch (IOException e) {
				 mFileDownloadInterface.fail(0,e.getMessage());
				 e.printStackTrace();
			 }
		 }
		 };
		 new Thread(task).start();

		 }
	
		/**
		 * Returns at once. The write happens on a new thread, and any error there is only logged.
		 */
		public static synchronized void writeFileToSDCard(final byte[] buffer,final String folder,final String fileName,final boolean append,final boolean autoLine){

	new Thread(new Runnable() {
		 
		@Override
		public void run() {
			// If external storage is not mounted, nothing is written.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String folderString;
				// An empty folder means the storage root, and an empty fileName falls back to
				// app_log.txt.
				if (TextUtils.isEmpty(folder)) {
					folderString = Environment.getExternalStorageDirectory() + File.separator;
				}else {
					folderString = Environment.getExternalStorageDirectory() + File.separator+folder+File.separator;
				}

				File fileDir = new File(folderString);
				if (!fileDir.exists()) {
					// If the folder cannot be created, the thread quits without writing.
					if (!fileDir.mkdirs()) {
						return;
					}
				}
				File file;
				if (TextUtils.isEmpty(fileName)) {
					file = new File(folderString + "app_log.txt");
				}else {
					file = new File(folderString + fileName);
				}
				
				FileOutputStream outStream = null;

				RandomAccessFile raf = null;
				try {
				 if(append){

				   // Seeking to the current length appends to an existing file or starts a new
				   // one. autoLine adds a single newline after the data.
				   raf = new RandomAccessFile(file, "rw");
				   raf.seek(file.length());
				   raf.write(buffer);
				   if(autoLine){
				   raf.write("\n".getBytes());
				   }
				 
				}else{

				   // Without append, the file is truncated and replaced by buffer.
				   outStream = new FileOutputStream(file);
				   outStream.write(buffer);
				   outStream.flush();
				  }
				} catch (IOException e) {
				 e.printStackTrace();
				}finally{
					try {
					 if(raf != null){
					raf.close();
					}
					 if(outStream != null){
					outStream.close();
					}
					} catch (IOException e) {
					 e.printStackTrace();
					 }
				}
				
				}
		}
	}).start();
	}
	
						 
}
