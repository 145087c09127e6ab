/*
 * Acts as a launch step that starts ForegroundService first. When opened through the MAIN action,
 * or with the stored auto-open flag set, it forwards to MainActivity without a transition
 * animation. In every path it finishes itself, so it does not stay in the back stack; any other
 * action with auto-open off only starts the service and closes.
 */
package com.telrilia.camera.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.telrilia.camera.MainActivity;
import com.telrilia.camera.service.ForegroundService;
import com.telrilia.camera.utils.LogUtils;
import com.telrilia.camera.utils.SharedPreferencesUtil;

public class GuideActivity extends Activity {

    String TAG = "GuideActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service starts before any routing, so it runs even when MainActivity is not opened.
        startService();

        Intent intent = getIntent();

        String action = intent.getAction();

        LogUtils.write(TAG, "GuideActivity action " + action);

        try {

            // Replaces the launching intent, so the action was read from it beforehand.
            intent = new Intent(this, MainActivity.class);



            // A null action makes equals throw, and the catch then starts MainActivity with the
            // default animation, so a launch without an action still opens the main screen.
            if (action.equals("android.intent.action.MAIN") || autoOpen()) {

                LogUtils.write(TAG, "GuideActivity action 无动画跳转");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                // Zero for both the enter and exit animations suppresses the window transition;
                // this call has to follow startActivity.
                overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            LogUtils.write(" Exception " + e.toString());
            e.printStackTrace();
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
        LogUtils.write(" finish() ");
    }

    private boolean autoOpen() {
        return SharedPreferencesUtil.isAutoOpen(getApplicationContext());
    }

    /**
     * 启动前台服务
     */
    private void startService() {
        Intent intent = new Intent(getApplicationContext(), ForegroundService.class);

        // From Android 8.0 (O), a background start needs startForegroundService, and the service
        // must then call startForeground promptly or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

}
