/*
 * Raises driver-assistance alerts for lane departure, forward collision, front-vehicle departure
 * and calibration, as sounds and callbacks. setSoundType must run first: it builds four
 * MediaPlayers from raw resources and sets isLoaded, and play does nothing until then. play and
 * UpdateAlarmTag read the same fcwValues layout and share the last-warning timestamps, so an alert
 * raised by either one holds back the same kind of alert in both for WarningTimeSpan milliseconds.
 * When m_bUseAudioFocus is set, audio focus is requested before each sound and given up when a
 * clip finishes or focus is lost for good.
 */
package com.fenrino.adas.WarningBehavior;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.fenrino.adas.ADASLane;
import com.fenrino.adas.ADASVehicle;

import java.util.List;

public class WarningCommon extends WarningBehavior
{
	/**
	 * Set true only at the end of setSoundType.
	 */
	private boolean isLoaded = false;
	private MediaPlayer mp_fcw;  //前车报警音
	private MediaPlayer mp_ldw;  //车道线报警音
	private MediaPlayer mp_fvd;  //开始
	private MediaPlayer mp_calib; //标定
	/**
	 * Times in milliseconds from System.currentTimeMillis; starting at 0 lets the first warning of
	 * each kind pass its check.
	 */
	private long LastWarningTimeFCW = 0l;  //车辆报警
	private long LastWarningTimeLDW = 0l;	//车道线报警
	private long LastWarningTimeFVM = 0l;  //起步响声
	/**
	 * Gates forward-collision checks in play and every check in UpdateAlarmTag; the lane checks
	 * also use their own fixed limits, 30 in play and 20 in UpdateAlarmTag.
	 */
	private int  WarningSpeedThreshold = 20;  //速度门槛值，当速度超过此值，防碰撞预警系统才开始工作
	private AudioManager am;
	
	/**
	 * Focus is abandoned only on permanent loss; transient losses are ignored and focus is kept.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener =
		    new AudioManager.OnAudioFocusChangeListener() {
		    public void onAudioFocusChange(int focusChange) {
		    	if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
		        {
		    		am.abandonAudioFocus(afChangeListener);
		    	}
		    }
		};
	/**
	 * WarningTimeSpan of 5000 means at least five seconds between two alerts of the same kind.
	 */
	public WarningCommon(Context c, int imgWidth, int imgHeight) {
		super(c,imgWidth,imgHeight);
		minShowDist=5;
		WarningTimeSpan = 5000;
		am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		new Handler();
		
	}

	/**
	 * The lane check comes first: when fcwValues[4] or fcwValues[9] is 1, speed is above 30 and
	 * the lane cooldown has passed, only the lane alert fires in this call and the vehicle scan is
	 * skipped.
	 */
	@Override
	public void play(double NewSpeed,double[] fcwValues) {
		if(isLoaded == false)return;

		if ((System.currentTimeMillis() - LastWarningTimeLDW > WarningTimeSpan) &&
				NewSpeed>30 && 
				(fcwValues[4] ==1 || fcwValues[9] == 1)) {
			LDW = true;
			LastWarningTimeLDW = System.currentTimeMillis();
			// With audio focus disabled the sound plays without asking.
			int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			if(m_bUseAudioFocus)
				result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
		    	mp_ldw.start();
		    	if(adas_callback != null)
		    		adas_callback.onLDW();
			}
		}else if(NewSpeed>=WarningSpeedThreshold && (System.currentTimeMillis() - LastWarningTimeFCW > WarningTimeSpan)){
			// Vehicle records start at index 10, five values each; a record whose first value is 0
			// ends the list, and a fifth value of 1 flags the vehicle. For example, with records
			// at 10..14 and 15..19, fcwValues[15]==0 stops the scan after one record.
			for (int i=10;i< fcwValues.length;i=i+5)
			{
				if (fcwValues[i]==0) break;
				if (fcwValues[i+4]==1)
				{
					FCW = true;
					LastWarningTimeFCW = System.currentTimeMillis();
					int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
					if(m_bUseAudioFocus)
						result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_ALARM, AudioFocusType);
					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				    	mp_fcw.start();
				    	if(adas_callback != null)
				    		adas_callback.onFCW();
					}
					// At most one collision alert is raised per call, for the first flagged
					// vehicle.
					break;
				}
			}
		}
	}
	
    /**
     * Returns a prepared player on the alarm stream, or null if the resource cannot be opened or
     * any step throws.
     */
    private MediaPlayer create(Context context, int resid) {
        try {
            AssetFileDescriptor file = context.getResources().openRawResourceFd(resid);
            if (file != null) {
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                mp.prepare();
                return mp;
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }
	@Override
	public void setSpeedThreshold(int speed) {
		WarningSpeedThreshold = speed;
	}
	
	/**
	 * Position 0 picks the Chinese or English voice clips according to isZh; any other position
	 * picks the alternate tones, where the start sound reuses the fcw2 clip and calibration reuses
	 * ldw2.
	 */
	@Override
	public void setSoundType(int position){
		Resources res=context.getResources();
		
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String packageName = pInfo.packageName;
		int id_fcw=0,id_ldw=0,id_fvd=0,id_calib=0;
		if (position==0){
			if (isZh()){
				id_fcw = res.getIdentifier(packageName + ":raw/adas_fcw", null,null);
				id_ldw = res.getIdentifier(packageName + ":raw/adas_ldw", null,null);	
				id_fvd = res.getIdentifier(packageName + ":raw/adas_fvd", null,null);	
				id_calib = res.getIdentifier(packageName + ":raw/adas_calibok", null,null);	
			}else{
				id_fcw = res.getIdentifier(packageName + ":raw/adas_fcw_en", null,null);
				id_ldw = res.getIdentifier(packageName + ":raw/adas_ldw_en", null,null);	
				id_fvd = res.getIdentifier(packageName + ":raw/adas_fvd_en", null,null);	
				id_calib = res.getIdentifier(packageName + ":raw/adas_calibok_en", null,null);	
			}
		}else{
			id_fcw = res.getIdentifier(packageName + ":raw/adas_fcw2", null,null);
			id_ldw = res.getIdentifier(packageName + ":raw/adas_ldw2", null,null);
			id_fvd = res.getIdentifier(packageName + ":raw/adas_fcw2", null,null);
			id_calib = res.getIdentifier(packageName + ":raw/adas_ldw2", null,null);
		}
	
		// Players from an earlier call are released before being replaced, so changing the sound
		// type repeatedly does not keep old players alive.
		for (MediaPlayer old : new MediaPlayer[]{mp_calib, mp_fvd, mp_fcw, mp_ldw}) {
			if (old != null) old.release();
		}
		mp_calib = create(context,id_calib);
		mp_fvd = create(context,id_fvd);
		mp_fcw = create(context,id_fcw);
		mp_ldw = create(context,id_ldw);	
		// Each player gives up audio focus when its clip finishes.
		mp_calib.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
		    	am.abandonAudioFocus(afChangeListener);
			}
		});
		mp_fvd.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
		    	am.abandonAudioFocus(afChangeListener);
			}
		});
		mp_fcw.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
		    	am.abandonAudioFocus(afChangeListener);
			}
		});
		mp_ldw.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
		    	am.abandonAudioFocus(afChangeListener);
			}
		});
		isLoaded = true;
	}
	/**
	 * Rate-limited to once per 5000 ms, apart from WarningTimeSpan; with alert false no sound
	 * plays, but the callback still fires and the timer resets. Returns true when the event is
	 * accepted.
	 */
	@Override
	public boolean playFVM(boolean alert) {
		boolean going = false;
		
		if (System.currentTimeMillis() - LastWarningTimeFVM >5000)
		{
			int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			if (alert){
				if(m_bUseAudioFocus)
					result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_ALARM, AudioFocusType);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			    	mp_fvd.start();
				}
			}
	    	if(adas_callback != null)
	    		adas_callback.onFVD();
	    	LastWarningTimeFVM = System.currentTimeMillis();
	    	going = true;
		}
		return going;
		
	}
	
	@Override
	public void playFVC() {
		super.playFVC();
	}

	/**
	 * True once the collision cooldown has passed; LaneTimeSpan does the same for lane alerts.
	 */
	@Override
	public boolean FrontTimeSpan() {
		return System.currentTimeMillis() - LastWarningTimeFCW > WarningTimeSpan;
	}

	@Override
	public boolean LaneTimeSpan() {
		return (System.currentTimeMillis() - LastWarningTimeLDW > WarningTimeSpan);
	}

	/**
	 * Plays the calibration clip and shows a toast in the language chosen by isZh.
	 */
	@Override
	public void throwCalibraMessage() {
		super.throwCalibraMessage();
		
		int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		if (m_bUseAudioFocus)
			result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_ALARM, AudioFocusType);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) 
	    	mp_calib.start();
		
		if(isZh())
			Toast.makeText(context, "校准成功", Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, "Calibration Successful", Toast.LENGTH_LONG).show();
	}

	/**
	 * Below the speed threshold, it clears the warning flag on every lane and vehicle. Otherwise
	 * it repeats play's detection, but it only updates timestamps and fires callbacks, with no
	 * sound, and its lane check uses speed above 20.
	 */
	@Override
	public void UpdateAlarmTag(double fSpeed,List<ADASLane> lanes, List<ADASVehicle> vehs, double[] fcwValues)
	{
		Log.e("ADASInterface","update:" +fSpeed );
		if(fSpeed<WarningSpeedThreshold){
			Log.e("ADASInterface","speed < threshold : " +fSpeed+  "<" +WarningSpeedThreshold);
			for (ADASLane adl:lanes)
				adl.warning=false;
			for (ADASVehicle v:vehs)
				v.warning=false;
		}else{
			if ((System.currentTimeMillis() - LastWarningTimeLDW > WarningTimeSpan) && 
					fSpeed >20   &&
					(fcwValues[4] ==1 || fcwValues[9] == 1)) {
				// Warning times are recorded here and in play, and both check them against
				// WarningTimeSpan.
				LastWarningTimeLDW = System.currentTimeMillis();
		    	if(adas_callback != null)
		    		adas_callback.onLDW();
			}else if((System.currentTimeMillis() - LastWarningTimeFCW > WarningTimeSpan)){
				// Same record layout as the scan in play.
				for (int i=10;i< fcwValues.length;i=i+5)
				{
					if (fcwValues[i]==0) break;
					if (fcwValues[i+4]==1)
					{
						LastWarningTimeFCW = System.currentTimeMillis();
				    	if(adas_callback != null)
				    		adas_callback.onFCW();
				    	break;
					}
				}
			}
			
		}
	
	}

}
