/*
 * Tracks whether the camera device is connected and tells one listener when that state changes.
 * Callers report liveness through setConnect, which stores the value at once but notifies and
 * rearms a 2000 ms watchdog timer at most once per 1000 ms; when the timer fires it forces the
 * state to false. lastConnect holds the last value handed to the listener, so each transition is
 * reported once. setConnect, setOnConnectStateChange and the timer task all lock on the same
 * instance.
 */
package com.autonavi.amapauto.gdarcameraservicedemo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 连接管理器{@link DeviceConnectManager#setConnect(boolean)}
 */
public class DeviceConnectManager {

    private boolean mConnect = false;

    private OnConnectStateChange mOnConnectStateChange;
    private static Timer mTimer;

    private static DeviceConnectManager instance;
    private long lastTime = 0;
    private boolean lastConnect = false;
    public static DeviceConnectManager getInstance(){
        if(instance==null){
            instance = new DeviceConnectManager();
        }
        return instance;
    }
    public boolean isConnect() {
        return mConnect;
    }

    public synchronized void setConnect(boolean connect) {
        if (mConnect != connect) {
            mConnect = connect;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // A call within 1000 ms of the last accepted one keeps its value in mConnect but neither
        // notifies nor rearms the timer; with calls at 0, 400 and 1100 ms, only 0 and 1100 are
        // accepted.
        if (currentTimeMillis-lastTime<1000){
            return;
        }
        lastTime =currentTimeMillis ;

        if (mOnConnectStateChange != null&&lastConnect!=mConnect) {
            lastConnect = mConnect;
            mOnConnectStateChange.stateChange(mConnect);
        }

        if (connect) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
            // Unless an accepted connect call rearms this within 2000 ms, the state drops to false
            // and a disconnect is reported (also one stored by a call the 1000 ms limit skipped).
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (DeviceConnectManager.this) {
                        mConnect = false;
                        if (mOnConnectStateChange != null) {
                            if (mConnect != lastConnect) {
                                lastConnect = mConnect;
                                mOnConnectStateChange.stateChange(mConnect);
                            }
                        }
                    }
                }
            }, 2000L);
        }
    }

    public synchronized void setOnConnectStateChange(OnConnectStateChange mOnConnectStateChange) {
        this.mOnConnectStateChange = mOnConnectStateChange;
        // Resetting lastConnect and reporting false at once makes the new listener start from
        // disconnected, so the next accepted true is reported as a change.
        lastConnect = false;
        this.mOnConnectStateChange.stateChange(false);
    }

    public interface OnConnectStateChange {
        void stateChange(boolean connect);
    }

}
