/*
 * Bound service that gives every client the same binder for the command interface. Each sendCmd
 * plays one fixed sound and ignores its type and JSON; response does nothing.
 */
package com.telrilia.camera.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.telrilia.camera.R;
import com.telrilia.camera.manager.SoundManager;

public class AidlService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final ISmAidlInterface.Stub mBinder = new ISmAidlInterface.Stub() {
        @Override
        public void sendCmd(int type, String json) throws RemoteException {
            SoundManager.getInstance().adasPlay(R.raw.didi);
        }


        @Override
        public void response(int type, String json) throws RemoteException {
        }
    };
}
