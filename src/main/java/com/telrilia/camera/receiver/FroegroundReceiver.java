/*
 * Listens for system, USB, time, sound-cue, float-window and third-party broadcasts on behalf of
 * ForegroundService, and turns each one into a call on the FroegroundIface it was given. The
 * constructor fills two filters. registerReceiver attaches this one receiver under three
 * registrations: an eject filter with a file scheme, the permission-guarded ownFilter and the open
 * filter. unregisterReceiver drops all three together. onReceive sends each action to a single
 * branch. USB detach and media eject both lead to pullUsb, and USB attach and a granted USB
 * permission both lead to pushUsb. Only the context passed to the constructor is used for
 * registering, so it must be the running ForegroundService.
 */
package com.telrilia.camera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.autonavi.amapauto.GaoDeBroastCast;
import com.telrilia.camera.external.External;
import com.telrilia.camera.iface.FroegroundIface;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.util.LogUtils;

import java.util.ArrayList;

/**
 * 前台service广播
 */

public class FroegroundReceiver extends BroadcastReceiver {
    /**
     * Listed only in ownFilter, so this action is delivered only from senders holding
     * PERMISSION_OWN_BROADCAST, and it ends in iface.killProcess.
     */
    public static final String BROAD_CAST_KILL_PROCESS = "android.action.kill.process";
    /** Held only by apps signed as this one: the float window and kill-process broadcasts are the app's own. */
    public static final String PERMISSION_OWN_BROADCAST = "com.telrilia.camera.permission.OWN_BROADCAST";
    /**
     * Actions added here are registered without any permission, so any app may send them to this
     * receiver.
     */
    public IntentFilter filter = new IntentFilter();
    IntentFilter ownFilter = new IntentFilter();
    ForegroundService service;

    private static String TAG = "FroegroundReceiver";

    public FroegroundReceiver(Context context, FroegroundIface iface) {
        // The context must be a ForegroundService; any other Context fails this cast with
        // ClassCastException before either filter is built.
        this.service = (ForegroundService) context;
        this.iface = iface;


        filter.addAction("android.action.sm.edog.play.sound");
        filter.addAction("android.action.sm.adas.play.sound");
        ownFilter.addAction("android.action.show.floatwindow.sm");
        ownFilter.addAction("android.action.hide.floatwindow.sm");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction("broadcast.sync.time");
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        filter.addAction("LORVIVAN_BROADCAST_SEND");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.android.lorvivan.USB_PERMISSION");
        ownFilter.addAction(BROAD_CAST_KILL_PROCESS);
    }

    FroegroundIface iface;

    /**
     * Returns what the last registration returns: a sticky broadcast matching filter, or null when
     * none is held.
     */
    public Intent registerReceiver() {
        // MEDIA_EJECT carries the card's file: data, which a filter without its scheme never matches
        IntentFilter eject = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        eject.addDataScheme("file");
        service.registerReceiver(this, eject);
        // The system drops senders that lack PERMISSION_OWN_BROADCAST. No handler is given to any
        // of the three registrations, so onReceive runs on the main thread for all of them.
        service.registerReceiver(this, ownFilter, PERMISSION_OWN_BROADCAST, null);
        return service.registerReceiver(this, filter);
    }

    public void unregisterReceiver() {
        // One call removes all three registrations made by registerReceiver; Android throws
        // IllegalArgumentException if this receiver is not currently registered.
        service.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every delivered action is logged here, including those that match no branch below and
        // are then ignored.
        LogUtils.d("111111 "+intent.getAction());
        if (intent.getAction().equals("android.action.show.floatwindow.sm")) {
            // Without extras the window defaults to 640 by 480 at 0,0; for example, an intent
            // carrying only float_window_x=100 gives showPopuWindow(640, 480, 100, 0).
            int width = intent.getIntExtra("float_window_width", 640);
            int height = intent.getIntExtra("float_window_height", 480);
            int x = intent.getIntExtra("float_window_x", 0);
            int y = intent.getIntExtra("float_window_y", 0);
            iface.showPopuWindow(width, height, x, y);
        } else if (intent.getAction().equals("android.action.hide.floatwindow.sm")) {
            iface.hidePopuWindow();
        } else if (intent.getAction().equals("broadcast.sync.time")
                || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                || intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
            //同步时间广播
            iface.syncTime();
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
            iface.pullUsb();
        } else if (intent.getAction().equals("android.action.sm.edog.play.sound")) {
            //播放电子狗声音
            ArrayList<Integer> raws = intent.getIntegerArrayListExtra("raws");
            // Ids are played in list order and null entries are skipped, so a list of 5, null, 7
            // plays 5 and then 7.
            for (Integer raw : raws
                    ) {
                if (raw != null) {
                    iface.playEdogSound(raw);
                }

            }

        } else if (intent.getAction().equals("android.action.sm.adas.play.sound")) {
            //播放ADAS声音
            ArrayList<Integer> raws = intent.getIntegerArrayListExtra("raws");
            for (Integer raw : raws
                    ) {
                // Each entry is handed to playAdasSound in list order, one call per entry.
                iface.playAdasSound(raw);
            }

        }
        //接收高德广播
        else if (intent.getAction().equals("AUTONAVI_STANDARD_BROADCAST_SEND")) {
            // A missing KEY_TYPE reads as -1, which matches none of the three codes below, so
            // nothing is done.
            int key_type = intent.getIntExtra("KEY_TYPE", -1);
            if (key_type == 12116) //收到高德获取系统摄像头唯⼀标识广播
            {
                com.telrilia.camera.utils.LogUtils.gaodeLog(this.TAG, "收到高德获取系统摄像头唯⼀标识广播 " + key_type);
                iface.sendGdBroadcast();
            } else if (key_type == 12113) //收到高德获取系统摄像头状态广播
            {
                com.telrilia.camera.utils.LogUtils.gaodeLog(this.TAG, "收到高德 auto请求摄像头状态 广播 key " + key_type);
                // Replies through GaoDeBroastCast with the broadcast's context rather than through
                // iface.
                GaoDeBroastCast.sendCameraState(context);
            } else if (key_type == 12115) //收到高德导航主动透出AR状态广播
            {
                // The AR status is only logged; it is neither stored nor forwarded.
                int arstatu = intent.getIntExtra("EXTRA_ARSTATUS", -1);
                com.telrilia.camera.utils.LogUtils.gaodeLog(this.TAG, "收到高德导航主动透出AR状态广播 12115 arstatu " + arstatu);
            }
        } else if (intent.getAction().equals("LORVIVAN_BROADCAST_SEND")) {
            // The whole intent is handed on, unparsed, to the External instance obtained for this
            // context.
            External.getInstance(context).receiver(intent);
        }
        //USB拔出
        else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            iface.pullUsb();
        }
        //USB插入
        else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            //USB设备已接入，获取USB信息
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The device comes from EXTRA_DEVICE; its product and vendor ids are logged before
            // pushUsb is called.
            com.telrilia.camera.utils.LogUtils.d(" deviceinfo productid:" + device.getProductId());
            com.telrilia.camera.utils.LogUtils.d(" deviceinfo vendorid:" + device.getVendorId());
            iface.pushUsb();
        }
        //申请权限信息反馈
        else if (intent.getAction().equals("com.android.lorvivan.USB_PERMISSION")) {
            com.telrilia.camera.utils.LogUtils.d("USBUtil", "获取权限反馈");
            synchronized (this) {
                // A missing grant extra counts as refused, which is only logged and makes no iface
                // call.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    // 权限获取成功
                    com.telrilia.camera.utils.LogUtils.d("USBUtil", "获取权限成功：");
                    iface.pushUsb();


                } else {
                    // 权限获取失败
                    com.telrilia.camera.utils.LogUtils.e("USBUtil", "获取权限失败：");
                }
            }
        } else if (intent.getAction().equals(BROAD_CAST_KILL_PROCESS)) {
            iface.killProcess();
        }
    }

    /**
     * True once more than an hour has passed since CmdManager's last sync time. A gap of 3,600,001
     * ms gives true, exactly 3,600,000 ms gives false, and a stored time of 0 gives true.
     */
    private boolean isSync() {
        long time = CmdManager.getInstance().getLastSyncTime();
        //1小时同步一次时间
        return (System.currentTimeMillis() - time) > 60 * 60 * 1000L;

    }

}
