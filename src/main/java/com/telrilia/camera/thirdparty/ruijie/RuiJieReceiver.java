/*
 * Listens for two incoming actions and forwards command broadcasts to a callback. The constructor
 * casts the given context to ForegroundService and builds the filter; registerReceiver and
 * unregisterReceiver attach and detach this instance on that service and must be called in pairs.
 * Voice-control broadcasts match the filter but are dropped, and REGLINK_BROADCAST_SEND intents
 * are passed on unparsed to remoteCmd.
 */
package com.telrilia.camera.thirdparty.ruijie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telrilia.camera.service.ForegroundService;

public class RuiJieReceiver extends BroadcastReceiver {

    public IntentFilter filter;
    ForegroundService service;
    RuiJIeReceiverIface remoteCmdIface;
    String TAG  = "RuiJieReceiver";

    public interface RuiJIeReceiverIface {
        void remoteCmd(Intent intent);


    }


    public RuiJieReceiver(Context context, RuiJIeReceiverIface remoteCmdIface) {
        // Any context other than a ForegroundService throws ClassCastException here.
        this.service = (ForegroundService) context;
        this.remoteCmdIface = remoteCmdIface;

        filter = new IntentFilter();
        filter.addAction(RuiJieBroadConst.VOICE_CONTROL_ACTION);
        filter.addAction(RuiJieBroadConst.REGLINK_BROADCAST_SEND);
    }

    public Intent registerReceiver() {
        return service.registerReceiver(this, filter);
    }

    public void unregisterReceiver() {

        service.unregisterReceiver(this);
    }


    @Override
    public void onReceive(Context context, Intent intent) {



        if (intent.getAction().equals(RuiJieBroadConst.VOICE_CONTROL_ACTION)) {

            // voice control broadcasts are ignored

        } else if (intent.getAction().equals(RuiJieBroadConst.REGLINK_BROADCAST_SEND)) {
            // With no callback, command broadcasts are dropped silently.
            if (remoteCmdIface != null) {
                remoteCmdIface.remoteCmd(intent);
            }

        }
    }

}
