/*
 * Parking monitor settings screen, with an enable switch, a start time, a duration in hours and a
 * button that sends a close-device command. Every value is read from and written back through the
 * CmdManager singleton as soon as the user changes it. initView must run before initListener and
 * initData, because both use the views it looks up. onClick opens the two pickers, which are only
 * created in initDatePicker during initData.
 */
package com.telrilia.camera.view.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.telrilia.camera.R;
import com.telrilia.camera.base.BaseActivity;
import com.telrilia.camera.bean.ParkMonitorTimeBean;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.utils.LogUtils;
import com.telrilia.camera.view.customview.CustomDatePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ParkMonitorActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout startTimeRow;
    private RelativeLayout durationRow;
    private CustomDatePicker startTimePicker, durationPicker;
    private TextView durationText, startTimeText;
    private Switch toggle;
    private Button btn_close_dev;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.selectDate:
                // Passes the text currently shown, so the picker opens on the value the user last
                // saw.
                startTimePicker.show(startTimeText.getText().toString());
                break;
            case R.id.selectTime:
                durationPicker.show(durationText.getText().toString());
                break;
            case R.id.btn_close_dev:
                CmdManager.getInstance().closeDev();
                break;
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_park_monitor;
    }

    @Override
    protected void initView() {
        durationRow = (RelativeLayout) findViewById(R.id.selectTime);
        durationRow.setOnClickListener(this);
        startTimeRow = (RelativeLayout) findViewById(R.id.selectDate);
        startTimeRow.setOnClickListener(this);
        startTimeText = (TextView) findViewById(R.id.currentDate);
        durationText = (TextView) findViewById(R.id.currentTime);
        toggle = (Switch) findViewById(R.id.sw_btn_toggle);
        btn_close_dev = (Button) findViewById(R.id.btn_close_dev);
    }


    @Override
    protected void initListener() {
        // The switch is set before its listener is attached, so showing the stored state does not
        // send a redundant setParkMonitorEnable back to CmdManager.
        boolean enable = CmdManager.getInstance().getParkMonitorEnable();
        toggle.setChecked(enable);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean ret = CmdManager.getInstance().setParkMonitorEnable(isChecked);
                LogUtils.d("停车监控" + (isChecked ? "开" : "关") + " ret " + ret);
            }
        });
        btn_close_dev.setOnClickListener(this);
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initData() {
        this.initDatePicker();
    }

    private void initDatePicker() {
        // Uses the same pattern as the picker range strings, so the picker can compare "now" with
        // its lower bound; a fixed locale keeps the digits ASCII.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String now = sd.format(new Date());

        // The duration is only read when a start time exists; otherwise both views fall back to
        // "00:00" and "0".
        if (CmdManager.getInstance().getParkMonitorStartTime() != null) {
            int hour = CmdManager.getInstance().getParkMonitorStartTime().getHour();
            int min = CmdManager.getInstance().getParkMonitorStartTime().getMin();
            int duration = CmdManager.getInstance().getParkMonitorDuration();
            // Zero-pads to two digits, for example hour 7 becomes "07" and 12 stays "12"; the
            // duration is padded the same way, so 5 shows as "05".
            String hourStr = (hour < 10 ? ("0" + hour) : ("" + hour));
            String minStr = min < 10 ? ("0" + min) : (min + "");
            String durationStr = duration < 10 ? ("0" + duration) : (duration + "");


            // Despite their ids, view currentDate holds the start time as HH:mm and currentTime
            // the duration.
            startTimeText.setText(hourStr + ":" + minStr);
            durationText.setText(durationStr);
        } else {
            startTimeText.setText("00:00");
            durationText.setText("0");
        }

        startTimePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) { // 回调接口，获得选中的时间
                // The picker returns text in the yyyy-MM-dd HH:mm form, so its last five
                // characters are HH:mm; "08:30" splits into hour 8 and minute 30, because valueOf
                // parses "08" as decimal.
                time = time.substring(time.length() - 5, time.length());
                int hour = Integer.valueOf(time.split(":")[0]);
                int min = Integer.valueOf(time.split(":")[1]);
                startTimeText.setText(time);
                CmdManager.getInstance().setParkMonitorStartTime(new ParkMonitorTimeBean(hour, min));
            }
        }, "2010-01-01 00:00", now); // 创建日期选择器
        startTimePicker.showSpecificTime(2);
        startTimePicker.setIsLoop(false); // 不允许循环滚动
        startTimePicker.setMaxHour(23);


        durationPicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) { // 回调接口，获得选中的时间
                // Characters 11 to 12 of yyyy-MM-dd HH:mm are the hour field, so an hour of "05"
                // is stored as a duration of 5.
                String durationStr = time.substring(11, 13);
                durationText.setText(durationStr);
                CmdManager.getInstance().setParkMonitorDuration(Integer.valueOf(durationStr));
            }
        }, "2010-01-01 00:00", now); // 创建日期选择器
        durationPicker.showSpecificTime(3);
        durationPicker.setIsLoop(true); // 允许循环滚动
        durationPicker.setMaxHour(12);
    }
}
