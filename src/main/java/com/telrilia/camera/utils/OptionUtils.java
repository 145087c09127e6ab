/*
 * Takes a timed series of snapshots from the UVC camera and reports success and failure counts to
 * a listener. takePictures stores the count, interval and directory, takes one picture at once,
 * then starts a Timer that runs the shared task every sec seconds. The task takes another picture
 * until successes plus failures reach count, then cancels the timer, sends both counts in a Bundle
 * under SUCCESS and FAIL, and resets them. Each picture runs on its own thread, which updates the
 * counters when the snapshot returns, and the listener must be set before a series ends.
 */
package com.telrilia.camera.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lorvivan.cameramjpeg.UvcCamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 处理外部调用 拍照 录像等指令
 */
public class OptionUtils {


    private int successCount = 0;
    private int failCount = 0;
    private int count = 0;
    private int sec = 0;
    private DataChangeListener dataChangeListener;
    private static OptionUtils instance;

    /**
     * Only the first caller's context is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static OptionUtils getInstance(Context mContext){
        if(instance == null){
            instance = new OptionUtils(mContext);
        }
        return instance;
    }


    /**
     * Invalid arguments keep the previous count, interval and directory but still start a series;
     * the schedule call uses the parameter sec, so sec of 0 or less makes Timer.schedule throw
     * IllegalArgumentException, and a null directory on the first call fails in getPic.
     */
    public void takePictures(int count,int sec,String dir) {
        if (count > 0 && sec > 0 && dir != null){
            this.count = count;
            this.sec =sec;
            this.path = dir;

        }
        // The immediate shot counts toward count: with count 3 and sec 2, shots run at 0 s, 2 s
        // and 4 s, and the tick at 6 s sees 3 results and reports.
        getPic();
        // 首次延时与之后的间隔均为 sec 秒; each series gets a timer of its own, as the last one
        // ends with cancel
        timer = new Timer();
        // A TimerTask can be scheduled only once, so each timer gets a fresh wrapper that
        // delegates to the shared task.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, sec*1000, sec*1000);

    }
    Timer timer;
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                // Only finished shots are counted, so a tick can start another shot while an
                // earlier one is still running.
                if(successCount + failCount < count){
                    Log.e("定时器",count+" 成功数量:"+successCount+" 失败数量："+failCount);
                    getPic();
                }else {
                    timer.cancel();
                    Bundle bundle = new Bundle();
                    bundle.putInt("SUCCESS", successCount);
                    bundle.putInt("FAIL", failCount);
                    // A null listener throws here after the timer is cancelled; the catch swallows
                    // it and the counters are not reset.
                    dataChangeListener.dataChange(bundle);
                    // Only the counters are reset; count, sec and path carry over to the next
                    // series.
                    successCount = 0;
                    failCount = 0;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private String path;

    private OptionUtils(Context mContext){
        this.mContext = mContext;
    }


    private void getPic(){
        // The directory is checked and created before every shot, and the result of mkdirs is
        // ignored.
        File file = new File(path);
        if(!file.exists()) {

            file.mkdirs();
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                //设置时间格式
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss-SSS");
                // The timestamp is appended directly to the directory string, so the directory
                // must end with a separator or the file name merges with its last segment.
                String thisPath = path+simpleDateFormat.format(new Date()) + ".jpg";
                boolean takeSnapshot = UvcCamera.getInstance().takeSnapshot(thisPath);
                Log.e("getPic",thisPath+takeSnapshot);
                if (takeSnapshot) {
                    // A counter increments while it is at most count, so it can reach count + 1.
                    if(successCount <= count){
                        successCount += 1;
                    }
                } else {

                    if(failCount <= count) {
                        failCount += 1;
                    }

                }
            }
        }).start();
    }

    /**
     * Replaces the listener on the shared instance for every later series.
     */
    public void setdataChangeListener(DataChangeListener listener){
        this.dataChangeListener = listener;
    }

    public interface DataChangeListener{

        public void dataChange(Bundle data);
    }

    private Context mContext;

}
