/*
 * Stand-in for the edog library's service (speed camera warnings from its map data), which can't be had here.
 * It only runs while the app has the edog turned on.
 */
package com.hdsc.edog;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EdogService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
