/*
 * Keeps one shared holder of Android USB host state for the process. It gets a UsbManager in init,
 * finds devices by vendor and product id, and asks for permission through a broadcast
 * PendingIntent. openPort opens a connection and records interface 0 with its IN and OUT
 * endpoints, and closeport releases and clears them. init must run first, because most methods use
 * usbManager without checking it.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.telrilia.camera.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class USBUtil {
    /**
     * Action of the broadcast intent given to requestPermission; the system sends this broadcast
     * with the user's answer.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.lorvivan.USB_PERMISSION";

    /**
     * Made lazily by getInstance and shared by every caller.
     */
    private static USBUtil instance;
    private UsbManager usbManager;
    private PendingIntent mPermissionIntent;
    /**
     * openPort sets this and the three fields below it, and closeport sets all four back to null.
     */
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpointIn;
    private UsbEndpoint usbEndpointOut;

    /**
     * Time in milliseconds of the last permission request; at -1, the first request always passes
     * the one-second gate.
     */
    private long requestPerssionTime = -1;


    /**
     * Used to build the PendingIntent; closeport clears it, so the next init stores a new one.
     */
    private Context context;

    private USBUtil() {
    }

    /**
     * The inner null check, taken under the class lock, stops two threads that both saw null from
     * each creating an instance.
     */
    public static USBUtil getInstance() {
        if (instance == null) {
            synchronized (USBUtil.class) {
                if (instance == null) {
                    instance = new USBUtil();
                }
            }
        }
        return instance;
    }

    public UsbManager getUsbManager(){
        return usbManager;
    }

    /**
     * 底层的设备信息通过UsbManager传递给class应用程序。通过Context.getSystemService(Context.USB_SERVICE)来获取以创建一个UsbManager实例。
     */
    public void init(Context context) {
        LogUtils.d("USBUtil", "init USBUtil");
        // The first call sets up the manager; later calls keep the existing one, and take the
        // context again after closeport cleared it.
        if (usbManager == null || this.context == null) {
            this.context = context;
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
    }

    /**
     * 检查获取已连接在Android usb host端口上的外围设备
     */
    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> list = new ArrayList<UsbDevice>();
        // Before init, it returns an empty list instead of failing.
        if (usbManager == null) {
            Log.e("USBUtil", "usbManager == null");
            return list;
        }

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        // The list follows HashMap iteration order, which is not fixed.
        for (UsbDevice usbDevice : deviceList.values()) {
            list.add(usbDevice);
            Log.d("USBUtil", "getDeviceList: " + usbDevice.getDeviceName());
        }

        return list;
    }

    /**
     * Returns the first device whose vendor and product ids both match, or null if none does.
     */
    public UsbDevice getUsbDevice(int vendorId, int productId) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                Log.e("USBUtil", "getDeviceList: " + device.getDeviceName());
                return device;
            }
        }
        return null;
    }

    public boolean hasPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    /**
     * Does nothing for a null device or one already granted; the answer comes later by broadcast,
     * not as a return value.
     */
    public void requestPermission(UsbDevice device) {
        if (device != null) {
            if (usbManager.hasPermission(device)) {
                LogUtils.e("USBUtil","有权限");
            } else {
                LogUtils.e("USBUtil","没有权限");
                if (mPermissionIntent == null) {
                    // Created once and reused for every later permission request. Mutable, as the
                    // system adds the device and the answer to it; Android 12 on needs it said.
                    mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                }

                // request at most once per second
                long currentTime = System.currentTimeMillis();
                // Example: on the first call elapsed is the current time plus 1, so the request is
                // sent; a call 500 ms later is skipped; one 1001 ms later is sent, while exactly
                // 1000 ms is still skipped.
                long elapsed = currentTime - requestPerssionTime;
                if (elapsed > 1*1000){
                    LogUtils.d("USBUtil","请求权限");
                    requestPerssionTime = currentTime;
                    //直接请求Usb权限
                    usbManager.requestPermission(device, mPermissionIntent);
                }
            }
        }
    }

    /**
     * Returns true only when permission is held and the device opens; only interface 0 is used.
     */
    public boolean openPort(UsbDevice usbDevice) {
        // get UsbInterface by index to 0
        if (usbDevice.getInterfaceCount() < 1) {
            LogUtils.e("USBUtil", "device.getInterfaceCount() < 1");
            return false;
        }
        // This is stored even when the method goes on to return false.
        usbInterface = usbDevice.getInterface(0);
        LogUtils.d("USBUtil","openPort");
        if (hasPermission(usbDevice)) {
            usbConnection = usbManager.openDevice(usbDevice);
            LogUtils.d("USBUtil","usbConnection 賦值");
            if(usbConnection == null){
                return false;
            }

            //在配置描述符里面定义，一个接口（Interface）有1个或多个端点（Endpoint）
            //获取一个usbinterface对应可能会有多个endpoint
            for (int i = 0; i < usbInterface.getEndpointCount(); i ++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if(endpoint.getDirection() == UsbConstants.USB_DIR_IN){
                    usbEndpointIn = endpoint;
                    LogUtils.d("USBUtil"," usbEndpointIn "+usbEndpointIn.getAddress()+" "+ usbEndpointIn.toString());
                }else{
                    usbEndpointOut = endpoint;
                    LogUtils.d("USBUtil"," usbEndpointOut "+usbEndpointOut.getAddress()+" "+ usbEndpointOut.toString());
                }

            }
            return true;
        }
        return false;

    }

    public UsbDeviceConnection getUsbConnection() {
        return usbConnection;
    }

    public UsbInterface getUsbInterface() {
        return usbInterface;
    }

    /**
     * Blocks the calling thread for milliSeconds before closing; when no connection is open, it
     * returns at once without waiting.
     */
    public void closeport(int milliSeconds) {
        if (usbConnection != null) {
            try {
                Thread.sleep(milliSeconds);
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the close still goes ahead.
                e.printStackTrace();
            }
            try {
                // The interface is released before the connection is closed.
                usbConnection.releaseInterface(usbInterface);
                usbConnection.close();
                usbConnection = null;
                usbEndpointIn = null;
                usbEndpointOut = null;
                usbInterface = null;
                context = null;
                Log.d("USBUtil", "Device closed. ");
            } catch (Exception ex) {
                Log.e("USBUtil", "Exception: " + ex.getMessage());
            }

        }
    }
}
