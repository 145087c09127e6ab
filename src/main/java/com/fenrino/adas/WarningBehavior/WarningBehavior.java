/*
 * Base for warning behaviors. It holds the shared frame size, paint, callback and flags, leaves
 * sound and timing hooks to subclasses, and draws the lane and vehicle overlay onto a bitmap. One
 * Draw path reads a flat double array and scales it from a source frame size to the bitmap; public
 * wrappers fix that size and the offset of a debug cross. The other Draw path takes lane and
 * vehicle lists and draws them at their own coordinates, placing its debug cross with the values
 * from SetDeltaAndScale. A calibState of -1 swaps the overlay for a red guide line with
 * camera-adjust text, and all drawing reuses the one paint field.
 */
package com.fenrino.adas.WarningBehavior;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;

import com.fenrino.adas.ADASCallback;
import com.fenrino.adas.ADASLane;
import com.fenrino.adas.ADASVehicle;

import java.util.List;
import java.util.Locale;

public abstract class WarningBehavior {
	/**
	 * Gates the speed text and calibration cross in both Draw paths; setDebug enables it only for
	 * exactly 1.
	 */
	private boolean Debug = false;

	/**
	 * Only the array-based Draw checks this: when it is false, calibState -1 draws nothing, while
	 * the list-based Draw always shows the guide.
	 */
	private boolean m_bCalibInfo = true;
	/**
	 * Affects only the speed text inside debug mode; the calibration cross is drawn either way.
	 */
	private boolean m_bDrawSpeed = true;
	
	protected boolean m_bUseAudioFocus = true;
	/**
	 * Transient focus under which other audio may lower its volume rather than stop.
	 */
	protected int AudioFocusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
	
	public void playFVC() {}
	
	public abstract void play(double speed, double[] lanes);
	public boolean playFVM(boolean frontStop) {
		return false;
	}

	public abstract boolean FrontTimeSpan();
	public abstract boolean LaneTimeSpan();
	public abstract void setSoundType(int Type);
	public abstract void setSpeedThreshold(int speedKmph);
	
	public void UpdateAlarmTag(double speed, List<ADASLane> lanes, List<ADASVehicle> vehicles, double[] lanesinfo_out) {}
	public void throwCalibraMessage() {}

	/**
	 * Source frame size that the plain array Draw scales coordinates from.
	 */
	protected int imgWidth, imgHeight;
	protected Context context;
	protected Paint paint;
	protected ADASCallback adas_callback = null;
	
	protected boolean FCW;
	protected boolean LDW;
	protected double WarningTimeSpan;
	/**
	 * A vehicle at or below this distance (default 5.0) gets the "too close" label instead of its
	 * distance in metres.
	 */
	protected double minShowDist;
	
	/**
	 * Offset and scale applied only to the debug cross of the list-based Draw, and set together by
	 * SetDeltaAndScale; the defaults leave the position unchanged.
	 */
	private int VP_deltaX   = 0;
	private int VP_deltaY   = 0;
	
	private double VP_SX      = 1.0;
	private double VP_SY      = 1.0;
	
	/**
	 * Cross offset for the array-based Draw; each public array wrapper sets these before
	 * delegating.
	 */
	private int deltaX;
	private int deltaY;
	
	public WarningBehavior(Context context, int imgWidth, int imgHeight) {
		this.context = context;
		this.paint = new Paint();
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;
		
		FCW = false;
		LDW = false;
		WarningTimeSpan = 5 * 1e3;
		minShowDist     = 5.0;
	}

	public void setCallback(ADASCallback adas) {
		adas_callback = adas;
	}
	
	//设置音频是否抢占最大焦点
	public void setAudioFocus(int isOK) {
		// Any non-zero value enables audio focus, whereas setDebug needs exactly 1.
		m_bUseAudioFocus = isOK != 0;
	}
	public void setDebug(int isOK) {
		Debug = isOK == 1;
	}	
	public void setCalibInfo(boolean calibInfo) {
		m_bCalibInfo = calibInfo;
	}
	protected boolean isZh() {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		
		return language.endsWith("zh");
	}
	protected boolean isVN() {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		
		return language.endsWith("vi");
	}
 	/**
 	 * The array holds two lane slots of five values each (x1, y1, x2, y2, warning) at 0 and 5.
 	 * From 10 come vehicle slots of five (x, y, size, distance, warning). A zero first value ends
 	 * each list.
 	 */
 	private void Draw(Bitmap bitmap, double[] lanesinfo, double speed, int realpos, int calibState, int oldWidth, int oldHeight) {

		int width  = bitmap.getWidth();
		int height = bitmap.getHeight();
		int len    = lanesinfo.length;  		
 		
 		// The cast comes first so the ratio is fractional; for example, a 1280-wide bitmap over a
 		// source of 640 gives dx 2, so x 100 draws at 200.
 		float dx = ((float) width)/oldWidth;
 		float dy = ((float) height) / oldHeight;
 		
 		int k, km;
		Canvas canvas= new Canvas(bitmap);
		
		paint.setStrokeWidth(10);                 
		paint.setStyle(Paint.Style.FILL);  
		if(calibState != -1) {	
			paint.setStrokeWidth(4); 
			// 车道线       
			for (k=0; k<2; k++) {
				km = k * 5;
				// A zero x1 stops the loop, so an empty first slot also skips the second.
				if(lanesinfo[km] == 0)
					break;
				if(lanesinfo[km] != 0) {
					// Lanes warn only on the exact value 1, while vehicles below treat any
					// non-zero flag as a warning.
					if(lanesinfo[km+4] == 1)
						paint.setColor(Color.RED);
					else
						paint.setColor(Color.BLUE);
					canvas.drawLine((float)lanesinfo[km]*dx, (float)lanesinfo[km+1]*dy, 
							(float)lanesinfo[km+2]*dx, (float)lanesinfo[km+3]*dy, paint);
				}
			}
			
			paint.setStrokeWidth(2); 
			paint.setStyle(Paint.Style.STROKE);
			// Steps through vehicles five values at a time, so the array needs a zero terminator
			// or a length where k+4 stays in range.
			for (k=10; k< len; k+=5) {
				
				if(lanesinfo[k] == 0)
					break;
				
				if(lanesinfo[k+4] != 0)
					paint.setColor(Color.RED);
				else
					paint.setColor(Color.BLUE);
				
				// The single size at k+2 serves as both width and height, so boxes are square.
				// "bottom" holds the upper edge y and "top" holds y plus size, which is the order
				// drawRect expects.
				float left   = (float)lanesinfo[k]*dx;
				float right  = left + (float)lanesinfo[k+2]*dx;
				float bottom = (float)lanesinfo[k+1]*dy;
				float top    = bottom + (float)lanesinfo[k+2]*dy;

				// 30% of the unscaled size, at least 5; for example, a size of 100 gives 30
				// whatever dx is.
				double textSize = Math.max(5, lanesinfo[k+2] * 0.3);
				double distance = lanesinfo[k+3];
				
				// The cast truncates, so 12.9 shows as "12m".
				String info = String.valueOf((int)distance) + "m";

				paint.setStyle(Paint.Style.STROKE); 
				canvas.drawRect(left, bottom, right, top, paint);		

				paint.setStyle(Paint.Style.FILL); 
				paint.setTextSize((float) textSize);			
				
				// The test is strict: a distance equal to minShowDist already gets the half-size
				// warning text.
				if(distance > minShowDist) {
						
					canvas.drawText(info, left+2, top-2, paint);

				}
				else {
					paint.setTextSize((float)(0.5*textSize));
					String str = "too close";
					if(this.isZh())
						str = "距离过近";
					else if(this.isVN())
						str = "Khảng cách quá gần";
					canvas.drawText(str, left+2, top-2, paint);

				}
				
			}
			
			// 调试：车速与标定位置标记
			if(calibState >= 0) {
				if(Debug) {
				paint.setStyle(Paint.Style.FILL); 
				paint.setColor(Color.YELLOW);
								
				paint.setTextSize(32);
				if(m_bDrawSpeed) {
					canvas.drawText(speed + " Km/h", width * 0.75F, height - 10, paint);  
				}	
					
				// realpos packs x * 1000 + y. For example, 320240 gives x 320 and y 240, then
				// deltaX is added to x (90 in Draw820480) and deltaY to y before scaling.
				int sstep = 1000;
				int posX = realpos / sstep;
				
				int sx = (int) ((posX+deltaX) * dx);
				int sy = (int) ((realpos - posX*sstep + deltaY) * dy);
				
				// calibState 0 turns the cross red; any other value keeps the yellow set above.
				if(calibState == 0)
					paint.setColor(Color.RED);
				paint.setStyle(Paint.Style.STROKE); 
				canvas.drawLine(sx - 20, sy, sx + 20, sy, paint);
				canvas.drawLine(sx, sy - 20, sx, sy + 20, paint);	
				}
			}				
		}
		else { //车道线和车辆还未找
			if(m_bCalibInfo) {
			paint.setColor(Color.RED);
			paint.setStrokeWidth(4); 
			// The guide line sits at 80% of the height, for example y 576 on a 720-pixel bitmap,
			// with text 10 and 50 pixels above it.
			float bottom = height * 0.8f;
			canvas.drawLine(0, bottom, width, bottom, paint);
				
				
			paint.setColor(Color.YELLOW);
			paint.setTextSize(32); 
				
			if(this.isZh()) {
				canvas.drawText("调整摄像头角度，车身请勿超过红线", 5, bottom-10, paint);
			}
			else if(this.isVN()) {
				canvas.drawText("Điều chỉnh góc quay camera", 5, bottom-50, paint); 
				canvas.drawText("thân xe không được vượt quá vạch màu đỏ", 5, bottom-10, paint);
			}
			else {
				canvas.drawText("Adjust the camera to make sure that your vehicle", 5, bottom-50, paint); 
				canvas.drawText("is under the red line", 5, bottom-10, paint);
			}
			}			
		}
	}

 	/**
 	 * Speed bands: above 80 gives 40, above 60 gives 30, above 30 gives 20, otherwise 10. For
 	 * example, 65 gives 30 and exactly 60 gives 20.
 	 */
 	private double getThreshold(double Speed) {
 		double threshold = 30.0;
 		
 		if(Speed > 80)
 			threshold = 40.0;
 		else if(Speed > 60)
 			threshold = 30.0;
 		else if(Speed > 30)
 			threshold = 20.0;
 		else 
 			threshold = 10.0;
 		
 		return threshold;
 	}
 	
	public void Draw(Bitmap bitmap, double[] lanesinfo, double speed, int realpos, int calibState) {
		// No cross offset here, and the source size is the imgWidth and imgHeight given to the
		// constructor.
		deltaX = 0;
		deltaY = 0;
		
		Draw(bitmap, lanesinfo, speed, realpos, calibState, imgWidth, imgHeight);
	}
	
	/**
	 * Each fixed-size wrapper sets its own offset: 820x480 adds 90 to x, 853x480 adds 106, and
	 * 640x360 subtracts 60 from y.
	 */
	public void Draw820480(Bitmap bitmap, double[] lanesinfo, double speed, int realpos, int calibState) {
		deltaX = 90;
		deltaY = 0;
		
		Draw(bitmap, lanesinfo, speed, realpos, calibState, 820, 480);
	}
	
	public void Draw853480(Bitmap bitmap, double[] lanesinfo, double speed, int realpos, int calibState) {
		deltaX = 106;
		deltaY = 0;
		
		Draw(bitmap, lanesinfo, speed, realpos, calibState, 853, 480);
	}
	
	public void Draw640360(Bitmap bitmap, double[] lanesinfo, double speed, int realpos, int calibState) {
		deltaX = 0;
		deltaY = -60;
		
		Draw(bitmap, lanesinfo, speed, realpos, calibState, 640, 360);
	}
	
	/**
	 * Coordinates are drawn as given, with no scaling to the bitmap. m_bCalibInfo is not
	 * consulted, and the early return keeps the guide screen free of lanes.
	 */
	public void Draw(Bitmap bitmap, List<ADASLane> lanes, List<ADASVehicle> vehicles, 
			double speed, int realpos, int calibState) {

		int width  = bitmap.getWidth();
		int height = bitmap.getHeight();
 		
 		
 		int k;
		Canvas canvas= new Canvas(bitmap);
		
		paint.setStrokeWidth(10);                 
		paint.setStyle(Paint.Style.FILL);
		
		if(calibState == -1) { //车道线和车辆还未找
			paint.setColor(Color.RED);
			paint.setStrokeWidth(4); 
			float bottom = height * 0.8f;
			canvas.drawLine(0, bottom, width, bottom, paint);
				
				
			paint.setColor(Color.YELLOW);
			paint.setTextSize(32); 
				
			if(this.isZh()) {
				canvas.drawText("调整摄像头角度，车身请勿超过红线", 5, bottom-10, paint);
			}
			else if(this.isVN()) {
				canvas.drawText("Điều chỉnh góc quay camera", 5, bottom-50, paint); 
				canvas.drawText("thân xe không được vượt quá vạch màu đỏ", 5, bottom-10, paint);
			}
			else {
				canvas.drawText("Adjust the camera to make sure that your vehicle", 5, bottom-50, paint); 
				canvas.drawText("is under the red line", 5, bottom-10, paint);
			}
			
			return;
		}		
		else {
			paint.setStrokeWidth(4); 
			// 车道线       
			for (k=0; k<lanes.size(); k++) {
				ADASLane lane = lanes.get(k);
				if(lane.warning == true)
					paint.setColor(Color.RED);
				else
					paint.setColor(Color.BLUE);
				canvas.drawLine(1.0f*lane.start_x, 1.0f*lane.start_y, 
						1.0f*lane.end_x, 1.0f*lane.end_y, paint);
			}
			
			paint.setStrokeWidth(2); 
			paint.setStyle(Paint.Style.STROKE);
			for (k=0; k<vehicles.size(); k++) {
				
				ADASVehicle vehicle = vehicles.get(k);
				
				// Red needs both conditions; for example, at 70 km/h the threshold is 30, so a
				// host-lane vehicle at 25 m is red and one at 35 m is yellow.
				if(vehicle.distance < getThreshold(speed) && vehicle.inHostLane == true)
					paint.setColor(Color.RED);
				else
					paint.setColor(Color.YELLOW);
				
				float left   = 1.0f*vehicle.x;
				float right  = left + 1.0f*vehicle.width;
				float bottom = 1.0f*vehicle.y;
				float top    = bottom + 1.0f*vehicle.height;

				double textSize = Math.max(5, vehicle.width * 0.3);
				double distance = vehicle.distance;
				
				String info = String.valueOf((int)distance) + "m";

				paint.setStyle(Paint.Style.STROKE); 
				canvas.drawRect(left, bottom, right, top, paint);		

				paint.setStyle(Paint.Style.FILL); 
				paint.setTextSize((float) textSize);			
				
				if(distance > minShowDist) {
					canvas.drawText(info, left+2, top-2, paint);
				}
				else {
					paint.setTextSize((float)(0.5*textSize));
					String str = "too close";
					if(this.isZh())
						str = "距离过近";
					else if(this.isVN())
						str = "Khảng cách quá gần";
					canvas.drawText(str, left+2, top-2, paint);
				}
				
			}
			
			// 调试：车速与标定位置标记
			if(calibState >= 0) {
				if(Debug) {
				paint.setStyle(Paint.Style.FILL); 
				paint.setColor(Color.YELLOW);
								
				paint.setTextSize(32);
				if(m_bDrawSpeed) {
					canvas.drawText(speed + " Km/h", width * 0.75F, height - 10, paint);  
				}	
					
				int sstep = 1000;
				int posX = realpos / sstep;
				
				// For example, realpos 320240 with Dx 10 and Sx 2.0 gives sx (320+10)*2 = 660.
				int sx = (int) ((posX + VP_deltaX) * VP_SX);
				int sy = (int) ((realpos - posX*sstep + VP_deltaY) * VP_SY);
				
				if(calibState == 0)
					paint.setColor(Color.RED);
				paint.setStyle(Paint.Style.STROKE); 
				canvas.drawLine(sx - 20, sy, sx + 20, sy, paint);
				canvas.drawLine(sx, sy - 20, sx, sy + 20, paint);	
				}
			}				
		}

	}
	
	/**
	 * Affects only the debug cross of the list-based Draw, not the array overloads.
	 */
	public void SetDeltaAndScale(int Dx, int Dy, double Sx, double Sy) {
		VP_deltaX = Dx;
		VP_deltaY = Dy;
		
		VP_SX = Sx;
		VP_SY = Sy;
	}

	public void setDrawSpeed(boolean bSpeed) {
		m_bDrawSpeed = bSpeed;
	}
}
