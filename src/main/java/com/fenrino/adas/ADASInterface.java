/*
 * Wraps a native lane and vehicle detection library for camera frames. Callers feed frames to
 * process, directly or through the byte and YUV converters, and it runs native detection, rebuilds
 * the public lanes and vehicles lists from native result buffers, and drives alarms and drawing
 * through a WarningBehavior. Calibration and vehicle detection run as AsyncTasks on copied frames,
 * guarded by the Calibrating and VehicleFlag fields. The packed calibration value (x*1000+y) is
 * saved to SharedPreferences so a later instance starts calibrated. YUV input in the 720P, 1080P
 * and 848480 formats is shifted and scaled back after processing, and ReleaseInterface frees the
 * native side and the DrawLane timer.
 */
package com.fenrino.adas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.fenrino.adas.WarningBehavior.WarningBehavior;
import com.fenrino.adas.WarningBehavior.WarningBehaviorFactory;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class ADASInterface extends SmartADAS {
	static {
		System.loadLibrary("opencv_java3");
		System.loadLibrary("ADAS_PROC");
	}
	private static final String TAG = "ADASInterface";
	private static final String Ver = "ADAS-API-SZ_TSKJ";

	
	public static int LANE_LINE_STYLE_ANIMATION_CHARGING = 1;
	public static int LANE_LINE_STYLE_BASE = 0;
	
	/**
	 * Format codes passed through to yuvByte2Mat; postProcessOutput also uses the 720P, 1080P and
	 * 848480 codes to choose a coordinate shift and scale.
	 */
	public static int YUV_FORMAT_YV12 = 0x00;
	public static int YUV_FORMAT_NV21 = 0x01;
	public static int YUV_FORMAT_YV12_1080P = 200;
	public static int YUV_FORMAT_NV21_1080P = 202;
	public static int YUV_FORMAT_I420_1080P = 204;
	public static int YUV_FORMAT_YV12_848480_1080P = 307;
	public static int YUV_FORMAT_YV12_720P = 201;
	public static int YUV_FORMAT_NV21_720P = 203;
	public static int YUV_FORMAT_I420_720P = 205;
	public static int YUV_FORMAT_YV12_848480_720P = 306;
	public static int YUV_FORMAT_YV12_848480 = 206;

	public static int SET_ON = 1;
	public static int SET_OFF = 0;
	
	/**
	 * process resets FramesCounter to -1 and then increments it to 0, so a vehicle detection
	 * launch is considered once every 9 calls.
	 */
	private static final int DetectFrequence = 8;

	
	private Context mContext;
	private WarningBehavior wb;
	private SharedPreferences SP;
	private SharedPreferences SPConfig;
    private boolean IfLoadSound = false;
    private boolean FVM = false, FVC = false;
    private boolean FVS = false;

    private Mat mCalibration;
    private Mat ByteMat,VehicleMat;

    /**
     * Set by reCalibration and cleared by the next process call that launches a calibration run.
     */
    private int ReCalibration = 0;
    /**
     * CalibrationState caches the native state (below 0 means uncalibrated); Calibrating is 1
     * while a CalibrationThread runs; setParam records what was saved: 0 nothing, 1 a state-0
     * value, 2 a state-1 value.
     */
    private int CalibrationState = -1, Calibrating = 0, setParam = 0;
	private int EnableSound = 0;
	private int EnableDebug = 0;
    private int Speed = 0;
    /**
     * 1 while a GetVehicle task runs, so at most one vehicle detection is in flight.
     */
    private int VehicleFlag = 0;
    private int FramesCounter = 0;
    private int imgWidth = 640, imgHeight = 480;
    private int DetectMode = 0;

    public List<ADASLane> lanes;
    public List<ADASVehicle> vehicles;

    private ADASCallback m_iCalibListener = null;
    private boolean m_bCalibStart = false;
    private boolean m_bCalibSuccess = false;
    private Context reContext;
    private ProgressDialog pd;
    private boolean use_auto_calib = true;
    private DrawLane mDrawLane = null;

	public ADASInterface(int w, int h, Context mContext) {
		this.mContext = mContext;
				
		wb = WarningBehaviorFactory.createWarningBehavior("common", mContext, 640, 480);

        SP = mContext.getSharedPreferences("VPSharedPreferences", Context.MODE_PRIVATE);
		// A saved value of 0 means nothing was stored, so native calibration is left untouched.
		int iCalibParam = SP.getInt("CalibrationParam", 0);
		if(iCalibParam != 0) {
			setCalibration(iCalibParam);
			CalibrationState = getCalibrationState();
		}

		SPConfig = mContext.getSharedPreferences("Config",Context.MODE_PRIVATE);

		wb.setSpeedThreshold(SPConfig.getInt("SpeedThreshold", 20));
		
		// Both Mats are 640x480 RGBA copies; the background tasks read them, so process copies the
		// frame in before launching a task.
		mCalibration = new Mat(imgHeight,imgWidth, CvType.CV_8UC4);
		VehicleMat = new Mat(imgHeight,imgWidth,CvType.CV_8UC4);

        // initial jni
		initial(mContext, Environment.getExternalStorageDirectory().getAbsolutePath() + "/fenrino/");

        lanes = new ArrayList<ADASLane>();
        vehicles = new ArrayList<ADASVehicle>();
        
        if(mDrawLane==null){
        	mDrawLane=DrawLane.getInstance(mContext);
        }

        int line_v = 1;
        setSLane(line_v);
	}
	
	public void setAudioFocusType(int type){
		if(wb!=null){
			wb.setAudioFocus(type);
		}
	}

	/**
	 * Packs the point as x*1000+y, e.g. (320,240) gives 320240. Only a resulting state of 1 is
	 * saved, and setParam=2 stops process from saving it again.
	 */
	public void setCalibration(int x, int y) {
		setCalibration(x * 1000 + y);
		CalibrationState = getCalibrationState();
		if(CalibrationState == 1) {
			SharedPreferences.Editor editor = SP.edit();
			editor.putInt("CalibrationParam", getCalibration());
			editor.commit();
			setParam = 2;
		}
	}

	public void setCallback(ADASCallback iFunc) {
		if(wb != null) wb.setCallback(iFunc);
		m_iCalibListener = iFunc;
		}

	/**
	 * Only SET_ON enables; any other value disables.
	 */
	public void setFVD(int value) {
        boolean Do = false;
		if(value == SET_ON) {
            Do = true;
        }
        setFVD(Do);
	}
	//! set sound 
	public void setSoundType(int soundType) {
		wb.setSoundType(soundType);
		IfLoadSound = true;
	}
	
	public void setSpeedThreshold(int speedT){
		wb.setSpeedThreshold(speedT);
	}

	//! enable or disable sound
	public void enableSound(int enable) {
			// Sound plays only if setSoundType has also been called, because process checks
			// IfLoadSound as well.
			EnableSound = enable;
	}
	//! enable or disable debug output
	public void setDebug(int debug) {
		EnableDebug = debug;
		wb.setDebug(debug);
	}

    //! 摄像头移动时，请求重新标定
	public void reCalibration() {
		ReCalibration = 1;
	}
	
	public void setLane(int lane){
		setLaneNative(lane);
	}

    //! 车辆检测开关
	public void setVehicle(int vehicle){
		setVehicleNative(vehicle);
	}

    //! 行人检测开关
    public void setPerdestrain(int ped){
        setPerdestrainNative(ped);
    }

    public void setDetectMode(int mode){
        setDetectModeNative(mode);
    }
	//! release interface
	public void ReleaseInterface() {
		release();
	    if(mDrawLane!=null){
	    	mDrawLane.releaseTimer();
	    	mDrawLane = null;
	    }
	}
	
	/**
	 * param is not used; this always draws in the base style.
	 */
	public void Draw(Bitmap b, double[] param){
		wb.Draw(b, this.lanes, this.vehicles,Speed,getCalibration(),CalibrationState);
	}
	
	/**
	 * Style values other than the two constants draw nothing; the charging style passes 0 where
	 * the base style passes the calibration value.
	 */
	public void Draw(Bitmap b,int style){
		if(style==LANE_LINE_STYLE_ANIMATION_CHARGING ){
			mDrawLane.Draw(b, this.lanes, this.vehicles, Speed, 0, CalibrationState);
		}else if(style==LANE_LINE_STYLE_BASE){
			wb.Draw(b, this.lanes, this.vehicles,Speed,getCalibration(),CalibrationState);
		}
	}

	public int getDetectMode(){
		return DetectMode;
	}

	public boolean getFVD(){ return FVS; }

	//! \brief process is used for lane detection. The result will be returned
	//! from param.
	//! \param inputMat The input Mat must be CV_8UC4.
	//! \param speed Input your car's current speed.
	//! \param param Output buffer for the detection results.
	//! \return result of the native detection run.
	
	public int process(Mat inputMat, double speed, double[] param) {
		CalibrationState = getCalibrationState();
		Speed = (int) speed;

        // Trace: counter 0..7 just increments; at 8 it is set to -1 and incremented to 0, so the
        // check passes on the 9th, 18th, ... call.
        if(FramesCounter >= DetectFrequence) {
            if(getVehicleState() && VehicleFlag == 0) {
                VehicleFlag = 1;
                inputMat.copyTo(VehicleMat);
                // The frame is copied so the background task reads stable data while inputMat is
                // reused for this frame's run.
                new GetVehicle().execute(VehicleMat.getNativeObjAddr());
            }
            FramesCounter = -1;
        }
        FramesCounter ++;

		// run fills param; updataOutput then reads the native lane and vehicle buffers and may
		// zero parts of param.
		int ret = run(inputMat.getNativeObjAddr(), speed, param);
		updataOutput(param);
		
			// A run starts only when none is active, and only if a recalibration was requested or
			// the state is still uncalibrated; a failed run is relaunched on a later frame.
			if (use_auto_calib == true && (ReCalibration == 1 || CalibrationState < 0) && Calibrating == 0) {
				inputMat.copyTo(mCalibration);			
				ReCalibration = 0;
				Calibrating = 1;
				// onCalibStart fires once per cycle: m_bCalibStart is cleared only on success, so
				// relaunches after a failure do not notify again.
				if(!m_bCalibStart){
					m_bCalibStart = true;
					if(m_iCalibListener!=null)
						m_iCalibListener.onCalibStart();
				}
				new CalibrationThread().execute(mCalibration.getNativeObjAddr());
				// Resetting setParam lets the result of this new run be saved.
				setParam = 0;
			}
			if (use_auto_calib == true) {
				// A state-0 value is saved once (setParam 1); a later move to state 1 is still
				// saved because 1 < 2, after which nothing more is written.
				if (CalibrationState == 1 && setParam < 2) {
					SharedPreferences.Editor editor = SP.edit();
					editor.putInt("CalibrationParam", getCalibration());
					editor.commit();
					setParam = 2;
				} else if (CalibrationState == 0 && setParam < 1) {
					SharedPreferences.Editor editor = SP.edit();
					editor.putInt("CalibrationParam", getCalibration());
					editor.commit();
					setParam = 1;
				}
			}

		// With sound off or no sound type loaded, only the alarm tags are updated.
		if(IfLoadSound == true && EnableSound == 1) wb.play(Speed, param);
		else wb.UpdateAlarmTag(Speed, lanes, vehicles, param);

		// FVS holds only this frame's result and is what getFVD returns.
		FVS = false;
		if(getFVSState()) {
			FVS = wb.playFVM(EnableSound == 1);
			FVM = false;
		}
		return ret;
	}
	//! \function of test byte input
	public int process_rgb888(byte[] buff, double speed, double[] param) {
		if (ByteMat == null) {
			ByteMat = new Mat(imgHeight, imgWidth, CvType.CV_8UC4);
		}
		// Returns -2 when the native conversion fails, otherwise whatever process returns.
		boolean b = byte2Mat(ByteMat.getNativeObjAddr(), buff);
		if(b == true) {
			return process(ByteMat,speed,param);
		}		
		return -2;
	}
	//! \function of test yuv format input
	public int process_yuv(byte[] yuv, double speed, double[] param, int format) {
		if (ByteMat == null) {
			ByteMat = new Mat(imgHeight, imgWidth, CvType.CV_8UC4);
		}
		
		if(yuv == null) 
			return -2;
		
		boolean b = yuvByte2Mat(ByteMat.getNativeObjAddr(), yuv, format);
		if(b == true) {						
			int out = process(ByteMat,speed,param);
			// Rescaling runs after process so param, lanes and vehicles end up in the caller's
			// frame coordinates.
			postProcessOutput(param,format);
			return out;
		}		
		return -2;
	}

/**
 * Shift first, then scale: (x+dx)*k. Compound assignment on the int fields truncates the result.
 * UpdataParam refreshes each lane's cached slope after its ends move.
 */
private void adjustList(int x,int y,double k){
	for(ADASLane l : lanes){
		l.start_x += x;
		l.start_y += y;
		l.end_x += x;
		l.end_y += y;
		l.start_x *= k ;
		l.start_y *= k;
		l.end_x *= k;
		l.end_y *= k;
		l.UpdataParam();
	}
	for(ADASVehicle v : vehicles){
		v.x += x;
		v.y += y;
		v.x *= k;
		v.y *= k;
		// Width and height are only scaled, since a shift does not change a size.
		v.width *= k;
		v.height *= k;
	}
}
	/**
	 * Example for a 720P format: x=200 becomes (200+106)*1.5 = 459. Format codes outside the three
	 * groups are left unchanged.
	 */
	private void postProcessOutput(double[] param,int format){
		if(format == YUV_FORMAT_YV12_720P
				|| format == YUV_FORMAT_NV21_720P
				|| format == YUV_FORMAT_I420_720P
				|| format == YUV_FORMAT_YV12_848480_720P) {
			AdjustOutput(param,106, 0, 1.5);
			adjustList(106, 0, 1.5);
			wb.SetDeltaAndScale(106, 0, 1.5,1.5);
		}else if(format == YUV_FORMAT_YV12_1080P
				|| format == YUV_FORMAT_NV21_1080P
				|| format == YUV_FORMAT_I420_1080P
				|| format == YUV_FORMAT_YV12_848480_1080P){
			AdjustOutput(param,106, 0, 2.25);
			adjustList(106, 0, 2.25);
			wb.SetDeltaAndScale(106, 0, 2.25,2.25);
		}else if(format == YUV_FORMAT_YV12_848480){
			AdjustOutput(param,104, 0, 1.0);
			adjustList(104, 0, 1.0);
			wb.SetDeltaAndScale(104, 0, 1.0,1.0);
		}
	}

	private void updataOutput(double[] param){
		lanes.clear();
		vehicles.clear();
		
		// Six values per lane (ADASLane.member); a record whose first value is 0 ends the list.
		double[] laneBuff = new double[64];
        getLanesResult(laneBuff);
        int cali_x = getCalibration() / 1000;
		for (int i = 0; i < 64; i += ADASLane.member) {
			if (laneBuff[i] != 0) {
				ADASLane l = new ADASLane();
				l.setResult(laneBuff, i);
				// Both lists use the same lane order, e.g. the second lane (i=6) clears
				// param[6/6*5+4] = param[9].
				if (l.warning && !wb.LaneTimeSpan()) {
					// param holds 5 values per lane, laneBuff holds ADASLane.member
					param[i / ADASLane.member * 5 + 4] = 0;
					l.warning = false;
				}
                // side is 1 when the segment's mid x lies right of the calibration x (packed value
                // / 1000, e.g. 320 for 320240), else 0.
                if ((l.start_x + l.end_x) * 0.5 > cali_x) {
                    l.side = 1;
                }
                else l.side = 0;
				lanes.add(l);
			} else
				break;
		}
		
		// Unless exactly two lanes are found, both 5-value lane records in param and the lane list
		// are cleared.
		if(lanes.size()!=2){
			for(int i=0;i<10;i++)
				param[i] = 0;
			lanes.clear();
		}

		// Nine values per vehicle (ADASVehicle.member), ended by a record whose first value is 0.
		double[] vehicleBuff = new double[256];
        getVehiclesResult(vehicleBuff);
		for (int i = 0; i < 256; i += ADASVehicle.member) {
			if (vehicleBuff[i] != 0) {
				ADASVehicle v = new ADASVehicle();
				v.setResult(vehicleBuff, i);
				 if(v.warning && !wb.FrontTimeSpan()){
					 v.warning =false;
				 }
				 // These flags are only set here, never cleared; process clears FVM after the
				 // native FVS state is handled.
				 if(v.FVM)
				 	FVM = true;
				 if(v.FVC)
				 	FVC = true;
				vehicles.add(v);
			} else
				break;
		}
	}

    public void SetForwardDistBias(int SafeDist) {
        setDistBias(SafeDist);
    }

	/**
	 * Decodes the packed value, e.g. 320240 gives x=320 and y=240; returns false without touching
	 * x_y while uncalibrated.
	 */
	public boolean getVanishingPoint(int[] x_y) {
		if(getCalibrationState() < 0) return false;
        int param = getCalibration();
        x_y[0] = param / 1000;
        x_y[1] = param - x_y[0] * 1000;
		return true;
	}
	public int getCalibState() {
		return getCalibrationState();
	}

    /**
     * param starts with two lane records of 5 values (x1, y1, x2, y2, flag) in slots 0-9, where
     * both points are shifted then scaled; vehicle records of 5 values follow from slot 10.
     */
    private void AdjustOutput(double[] param,int x, int y, double k) {
        for (int i = 0; i < 10;) {
            if(param[i] == 0) break;
            if (param[i] != 0) {
                param[i] = param[i] + x;
                param[i + 1] = param[i + 1] + y;
                param[i + 2] = param[i + 2] + x;
                param[i + 3] = param[i + 3] + y;

                param[i] = param[i] * k;
                param[i + 1] = param[i + 1] * k;
                param[i + 2] = param[i + 2] * k;
                param[i + 3] = param[i + 3] * k;

            }
            i += 5;
        }
        // For vehicles, the first two values are shifted and scaled and the third is only scaled;
        // a zero first value ends the scan.
        for (int i = 10; i < 256;) {
            if (param[i] != 0) {
                param[i] = param[i] + x;
                param[i + 1] = param[i + 1] + y;
                param[i] = param[i] * k;
                param[i + 1] = param[i + 1] * k;
                param[i + 2] = param[i + 2] * k;
            } else
                break;
            i += 5;
        }
    }

	public int CalibState() {
		return CalibrationState;
	}

	public void setWarningSensitivity(int sensitive){
		// The level is applied natively and also saved under "SensitiveLevel" in the Config
		// preferences.
		setSensitivity(sensitive);
		SharedPreferences.Editor editor = SPConfig.edit();
		editor.putInt("SensitiveLevel", sensitive);
		editor.commit();
	}

	public void CalibInfoSwitch(boolean show){
		wb.setCalibInfo(show);
	}
	
	private class GetVehicle extends AsyncTask<Long,Void,Integer>{

		@Override
		protected Integer doInBackground(Long... params) {
			return VehicleDetPro(params[0]);
		}
		@Override
		protected void onPostExecute(Integer i) {
	        // onPostExecute runs on the UI thread; clearing the flag lets process launch the next
	        // detection. A result of -1 keeps the previous DetectMode.
	        VehicleFlag = 0;			
	        if(i != -1) {
		        DetectMode = i;
	        }
		}
	}

	private class CalibrationThread extends AsyncTask<Long, Void, Integer> {

        @Override
        protected Integer doInBackground(Long... params) {
        	return Calibration(params[0], 100.0);
        }

        @Override
        protected void onPostExecute(Integer i) {
        	// Cleared on every outcome, so a failed run (non-zero) lets process retry while the
        	// state stays uncalibrated.
        	Calibrating = 0;
			if(i==0){
				if(EnableSound==1){
					wb.throwCalibraMessage();
				}
				if(m_iCalibListener != null)
					m_iCalibListener.onCalibSuccess();
				
				m_bCalibStart = false;
			}
        }
    }
	
	public void GetByteMat(Bitmap a) {
		// Copies the last frame converted by process_rgb888 or process_yuv; does nothing before
		// either has run.
		if(ByteMat != null)
			Utils.matToBitmap(ByteMat, a);
	}
	
	public void setDrawSpeed(boolean drawSpeed){
		wb.setDrawSpeed(drawSpeed);
	}

	private static native int Calibration(long matAddr, double param);

	private static native int VehicleDetPro(long matAddr);

	private static native boolean byte2Mat(long matAddr, byte[] buff);

	private static native int getCalibration();

	private static native int getCalibrationState();

	private static native String getDeviceIDNative(Context context);

	private native boolean getFVSState();

	private static native boolean getLaneState();

	private native void getLanesResult(double[] result);

	public static native boolean getLicenceState();

	private static native String getLocalAddr();

	private native void getPerdestrainResult(double[] result);

	private static native boolean getVehicleState();

	private native void getVehiclesResult(double[] result);

	private static native void initial(Context context, String path);

	private static native void release();

	private static native int run(long matAddr, double speed, double[] param);

	private static native void setCalibration(int param);

	private static native void setDetectModeNative(int mode);

	private static native void setDistBias(int dist);

	private native void setFVD(boolean enable);

	private static native void setLaneNative(int lane);

	private static native void setPerdestrainNative(int ped);

	private native void setSLane(int value);

	private native void setSensitivity(int sensitive);

	private static native void setVehicleNative(int vehicle);

	private static native boolean yuvByte2Mat(long matAddr, byte[] yuv, int format);
	
	native public void prepareData(long matAddrInput, long matAddrResult);
}
