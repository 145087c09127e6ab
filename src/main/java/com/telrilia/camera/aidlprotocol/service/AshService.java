/*
 * Hands camera YUV frames to one bound client through a shared MemoryFile, and passes the client's
 * JSON requests to a protocol parser. Each bind creates a fresh stub, and unbinding releases its
 * memory. The client calls init to set frame size and rate, calls setCallback, and then maps the
 * memory with getParcelFileDescriptor. The memory only exists once the first frame has passed the
 * early checks in inputYuvData. A frame that passes the pause, size and frame-rate checks is
 * written at offset 0, and its length, format and size go to the callback.
 */
package com.telrilia.camera.aidlprotocol.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.MemoryFile;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.telrilia.camera.IAidlDataCallback;
import com.telrilia.camera.ISocolYuvAidlInterface;
import com.telrilia.camera.aidlprotocol.ifaceimp.ProtocolIfaceImp;
import com.telrilia.camera.aidlprotocol.protocol.ProtocolSpeech;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.utils.LogUtils;
import com.telrilia.camera.utils.ToastUtils;
import com.lorvivan.cameramjpeg.UvcCamera;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

public class AshService extends Service {
	private static final String TAG = "YUVService";
	private SocolYuvAidlInterface mSocolMemoryAidlInterface;

	/**
	 * Message code the stub's handler treats as "show msg.obj as a toast".
	 */
	public static final int WHAT_TOAST_OPTION = 15;//弹toast UI

	//返回方法
	public static int success = -1;
	public static int fail = -2;


	/**
	 * Set in onCreate so other components can reach the running service.
	 */
	private static AshService instance;

	/**
	 * Falls back to a bare instance whose stub is null; its inputYuvData then returns -1 and
	 * syncDevState does nothing.
	 */
	public static AshService getInstance(){
		if (instance == null) {
			instance = new AshService();
		}
		return instance;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "==onCreate==");

		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "==onBind==");

		// Every bind gets a new stub, so size, rate and callback from an earlier client do not
		// carry over.
		mSocolMemoryAidlInterface = new SocolYuvAidlInterface(this);
		return mSocolMemoryAidlInterface;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// a client gone without unInit leaves its shared memory behind
		if (mSocolMemoryAidlInterface != null) {
			mSocolMemoryAidlInterface.unInit();
		}
		mSocolMemoryAidlInterface = null;
		// Returning false means onRebind is not called, so the next client always goes through
		// onBind.
		return false;
	}


	/**
	 * Returns -1 only when no client is bound. Otherwise it returns 0 even if the stub drops the
	 * frame (no callback, paused, too large or throttled).
	 */
	public int inputYuvData(byte[] _data, int _frameWidth, int _frameHeight, int _format) {
		if (mSocolMemoryAidlInterface == null) {
			return -1;
		}
		mSocolMemoryAidlInterface.inputYuvData(_data, _frameWidth, _frameHeight, _format);
		return 0;
	}

	/** A bound client set its callback: it takes the frames. */
	public boolean hasClient() {
		// Reads the field once, so an onUnbind that clears it cannot null it between the check and
		// the callback read.
		SocolYuvAidlInterface client = mSocolMemoryAidlInterface;
		return client != null && client.mAidlDataCallback != null;
	}

	public void syncDevState() {
		if (mSocolMemoryAidlInterface == null) {
			return;
		}
		try {
			mSocolMemoryAidlInterface.syncDevState();
		} catch (RemoteException e) {
		}
	}

	static class SocolYuvAidlInterface extends ISocolYuvAidlInterface.Stub {
		private IAidlDataCallback mAidlDataCallback;
		private final Context mContex;
		private ProtocolSpeech protocol;
		private MemoryFile memoryFile = null;
		/**
		 * Buffer capacity set by init, used only when the MemoryFile is first created.
		 */
		private int memoryLength;
		/**
		 * Byte count of the last frame written, reported by getParcelFileLength.
		 */
		private int memoryLength_new;
		private boolean bPaused = false;
		private int requireHeight;
		private int requireWidth;
		private int requireFrameRate;
		/**
		 * Time in milliseconds of the last frame let through by needTransmitYUV; it starts at 0,
		 * so the first frame passes.
		 */
		private long lastHandleYuvDataTime;

		SocolYuvAidlInterface(Context context) {
			mContex = context;
		}

		@Override
		public void init(int _frameWidth, int _frameHeight,int _frameRate) throws RemoteException {
			this.requireWidth = _frameWidth;
			this.requireHeight = _frameHeight;
			this.requireFrameRate=_frameRate;
			// 4:2:0 YUV needs 1.5 bytes per pixel, e.g. 1280x720 gives 1382400. An existing
			// MemoryFile is not resized by a later init until unInit closes it.
			this.memoryLength = this.requireWidth * this.requireHeight * 3 / 2;

			// The protocol is built only once; setCallback hands its handler each later callback.
			if (protocol == null){
				protocol = new ProtocolSpeech();
				protocol.setOnProtocolIface(new ProtocolIfaceImp(mContex, mAidlDataCallback));
			}
			// Pushes the current state at once; this is a no-op if setCallback has not run yet.
			sendReceiveData(null, ForegroundService.connectState, ForegroundService.adasState);
		}

		@Override
		public ParcelFileDescriptor getParcelFileDescriptor()
			throws RemoteException {
			Log.d(TAG, "==getParcelFileDescriptor==  Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
			// Below API 27 the hidden getFileDescriptor is called by reflection. On newer
			// releases, or before the first frame creates memoryFile (invoke on null throws and is
			// caught), the result is null.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
				try {
					Method m = MemoryFile.class
						.getDeclaredMethod("getFileDescriptor");
					FileDescriptor fd = (FileDescriptor) m.invoke(memoryFile);
					// dup gives the client its own descriptor, separate from the one the
					// MemoryFile keeps.
					return ParcelFileDescriptor
						.dup(fd);
				} catch (Exception e) {
					return null;
				}
			}
			return null;
		}

		@Override
		public int getParcelFileLength() throws RemoteException {
			return memoryLength_new;
		}

		@Override
		public void setCallback(IAidlDataCallback cb) throws RemoteException {
			Log.e(TAG, "==setCallback==" + cb.getClass() + " toString" + cb.toString());
			mAidlDataCallback = cb;
			if (protocol != null) {
				// Rebuilds the protocol handler so replies go to the new callback; before init
				// runs, init picks up the stored callback instead.
				protocol.setOnProtocolIface(new ProtocolIfaceImp(mContex, mAidlDataCallback));
			}
		}

		@Override
		public void setStatus(int status) {
			// -1 pauses, 0 resumes, and any other value leaves the state unchanged.
			if (status == -1)
				bPaused = true;
			else if (status == 0)
				bPaused = false;
		}

		@Override
		public synchronized void unInit() {
			// Synchronized with inputYuvData, so the memory is never closed mid-write. Clearing
			// the callback stops frames until setCallback is called again.
			if (memoryFile != null) {
				memoryFile.close();
			}
			memoryFile = null;
			mAidlDataCallback = null;
		}

		@Override
		public void syncDevState() throws RemoteException {
			Log.d(TAG, "收到客户端同步状态");
			sendReceiveData(null, ForegroundService.connectState, ForegroundService.adasState);
		}

		@Override
		public void sendData(byte[] bufData, String strData, int contentType,
		                     String fileName) throws RemoteException {
			Log.d(TAG, "收到客户端的消息 strData " + strData);

		}

		@Override
		public void requestOption(String req) throws RemoteException {
			LogUtils.d("RemoteCmdManager", "收到客户端请求消息" + req);

			if (req != null) {
				// Relies on init having built protocol first.
				protocol.parsingProtocolImp(req, null);
			} else {
				LogUtils.e("RemoteCmdManager", "jsonRequest != null");
			}
		}

		/**
		 * The checks are cheap first, and allocation comes before throttling, so the memory exists
		 * even while frames are being skipped.
		 */
		public synchronized void inputYuvData(byte[] _data, int _frameWidth, int _frameHeight, int _format) {
			if (mAidlDataCallback == null) {
				Log.d(TAG, "mAidlDataCallback == null");
				return;
			}

			if (bPaused) {
				Log.d(TAG, "bPaused = false");
				return;
			}

			if (_data == null) {
				Log.d(TAG, "data.length error = null");
				return;
			}

			// Created lazily; if creation throws, the field stays null and the next frame retries.
			if (memoryFile == null) {
				try {
					memoryFile = new MemoryFile("yuv_share_memory", memoryLength);
					Log.d(TAG, "MemoryFile create success");
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "exception = " + e.getMessage());
				}
			}

			if (memoryFile == null) {
				Log.d(TAG, "this.memoryFile == null");
				return;
			}

			// Frames larger than the buffer are dropped. Smaller frames fit, and the client learns
			// their length from the callback.
			if (_data.length > memoryFile.length()) {
				Log.d(TAG, "data.length > this.memoryLength" + _data.length + memoryFile.length());
				return;
			}

			if (!needTransmitYUV()) {
				return;
			}
			try {
				// Recorded before the write, so getParcelFileLength matches the data the callback
				// announces.
				memoryLength_new = _data.length;
				memoryFile.writeBytes(_data, 0, 0, _data.length);
				// Arguments: offset 0, byte length, format (a YUV_TYPE code), width and height.
				mAidlDataCallback.callback(0, _data.length, _format, _frameWidth, _frameHeight);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "IOException = " + e.getMessage());
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.d(TAG, "RemoteException = " + e.getMessage());
			}
		}

		/**
		 * 双向通讯：同步状态给客户端
		 */
		public void sendReceiveData(String info, boolean isState, int adasState) {
			if (mAidlDataCallback == null) {
				Log.d(TAG, "mAidlDataCallback == null");
				return;
			}
			//当前状态
			byte[] state = CmdManager.getInstance().getCurrentState().getStateFrame();

			// The state frame ends with the connect flag in its last byte and the ADAS state,
			// narrowed to a byte, in the one before.
			if (state != null) {
				if (state[0] == 1) {
					state[state.length - 1] = 1;
				}
				state[state.length - 1] = (byte) (isState ? 1 : 0);
				state[state.length - 2] = (byte) adasState;
			}

			try {
				Log.d(TAG, "同步状态--isState--" + isState);
				// Also reports the UVC camera's two error flags, init and preview status, and
				// info, which is null from init and syncDevState.
				mAidlDataCallback.receiveDevState(state,
					UvcCamera.getInstance().fd_error, UvcCamera.getInstance().cmd_fd_error, UvcCamera.getInstance().isInit(), UvcCamera.getInstance().isPreviewing(),
					info);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 控制传输帧频率
		 */
		private boolean needTransmitYUV() {
			// The minimum gap is 1000/requireFrameRate ms with integer division. At 15 fps that is
			// 66 ms, so a frame 50 ms after the last is dropped, while one at 70 ms passes and
			// becomes the new reference. A rate of 0 or less, or a clock that moved backwards,
			// lets every frame through.
			long curTime = System.currentTimeMillis();
			if (lastHandleYuvDataTime <= curTime && requireFrameRate > 0) {
				if (curTime - lastHandleYuvDataTime < 1000 / requireFrameRate) {
					return false;
				}
				lastHandleYuvDataTime = curTime;
			}
			return true;
		}

		/**
		 * Created in onBind, which runs on the main thread, so toasts requested from binder
		 * threads are shown there.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == WHAT_TOAST_OPTION) {
					String text = (String) msg.obj;
					ToastUtils.showToast(mContex, text);
				}
			}
		};


		public void showToast(String msg) {
			Message message = new Message();
			message.obj = msg;
			message.what = WHAT_TOAST_OPTION;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Format codes passed as _format to the callback.
	 */
	public static class YUV_TYPE {
		public static int I420 = 0;
		public static int YV12 = 1;
		public static int NV12 = 2;
		public static int NV21 = 3;
		public static int YUVY = 4;
		public static int YUYV = 5;
		public static int YUV422P = 6;
		public static int YUV422I = 7;
		public static int OTHER = 100;
	}
}
