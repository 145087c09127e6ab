/*
 * Gathers device and app details after an optional delay and sends them as one usage report over
 * HTTP, with no callback. It runs on its own thread, started by MainPresenter.getSanction. It
 * reads the presenter's activity for the version name, the stored device version and the IMEI.
 */
package com.telrilia.camera.presenter;

import android.os.Build;

import com.telrilia.camera.http.HttpRequest;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.manager.SanctionManager;
import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.util.LogUtils;
import com.telrilia.camera.utils.SharedPreferencesUtil;
import com.lorvivan.cameramjpeg.UvcCamera;

import java.util.HashMap;

class SanctionRunnable implements Runnable {
    final MainPresenter presenter;
    final long delay;

    SanctionRunnable(MainPresenter presenter, long delay) {
        this.presenter = presenter;
        this.delay = delay;
    }

    @Override
    public void run() {
        try {
            // If interrupted, the trace is printed and the report is still sent at once.
            Thread.sleep(this.delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String androidVersion = Build.VERSION.SDK_INT + "(" + Build.VERSION.RELEASE + ")";
        String model = Build.MODEL;
        String appVersion = CameraStateUtil.getVersionName(this.presenter.mActivity);
        String devVersion = SharedPreferencesUtil.getLastDevVersion(this.presenter.mActivity);
        // The recorder's own id is used only when the camera's cmd error reads "Success";
        // otherwise a "notConnectId" value with a random suffix stands in.
        String recorderId = UvcCamera.getInstance().cmd_fd_error.equals("Success") ? CmdManager.getInstance().getDVRUid() : "notConnectId" + CameraStateUtil.getRandom();
        String imei = CameraStateUtil.getImei(this.presenter.mActivity);
        // Used as the vendor id unless the connected device supports the query, in which case the
        // device's own vendor id replaces it.
        int vendor = 616;
        if (CmdManager.getInstance().isSupportSanction()) {
            vendor = CmdManager.getInstance().getVendor();
        }

        HashMap params = new HashMap();
        params.put("recorder_id", recorderId);
        params.put("recorder_model", "示例型号");
        params.put("recorder_version", devVersion);
        params.put("app_version", appVersion);
        params.put("car_pad_model", model);
        params.put("android_version", androidVersion);
        params.put("imei", imei);
        params.put("gps_address", "");
        params.put("local_vendor_id", "" + vendor);
        // The vendor name is looked up from the same vendor id, so the two fields always match.
        params.put("local_vendor_name", SanctionManager.getSanctionName(vendor));
        params.put("expand1", "");
        params.put("expand2", "");
        params.put("expand3", "");
        LogUtils.d(params.toString());
        // A null callback means the result of the request is not handled.
        HttpRequest.requestSanction(params, null);
    }
}
