/*
 * Builds a fresh AlertDialog of NumberPicker wheels each time show() runs. The setters must be
 * called before show(), since the wheel range, wrapping and minute visibility are read while the
 * wheels are built. show() parses the starting time, clamps it to the wheel ranges, and on OK
 * hands the handler the chosen hour and minute after a day taken from endDate, else startDate,
 * else today. Cancel closes without calling the handler.
 */
package com.telrilia.camera.view.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.telrilia.camera.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Time picker dialog: hour and minute wheels (showSpecificTime(2)) or the hour wheel alone (3).
 * The handler gets the pick as "yyyy-MM-dd HH:mm", on the day of endDate.
 */
public class CustomDatePicker {

    public interface ResultHandler {
        void handle(String time);
    }

    /**
     * Unanchored and used with find(), so the first H:M anywhere counts: "yyyy-MM-dd 08:30" gives
     * 8 and 30, and "08:30:15" also gives 8 and 30.
     */
    private static final Pattern HOUR_MINUTE = Pattern.compile("(\\d{1,2}):(\\d{1,2})");
    /**
     * Must be the whole string, spaces allowed around it: " 7 " gives 7.
     */
    private static final Pattern HOUR = Pattern.compile("^\\s*(\\d{1,2})\\s*$");

    private final Context mContext;
    private final ResultHandler mHandler;
    /**
     * Read only by day(), as the fallback when endDate has no day.
     */
    private final String mStartDate;
    private final String mEndDate;
    private boolean mShowMinute = true;
    private boolean mLoop = true;
    /**
     * Top of the hour wheel; the bottom is always 0.
     */
    private int mMaxHour = 23;

    /**
     * startDate and endDate are "yyyy-MM-dd HH:mm".
     */
    public CustomDatePicker(Context context, ResultHandler handler, String startDate, String endDate) {
        mContext = context;
        mHandler = handler;
        mStartDate = startDate;
        mEndDate = endDate;
    }

    /**
     * 2: hour and minute; 3: hour only (the minute is then 00).
     */
    public void showSpecificTime(int mode) {
        // Any mode other than 3, not only 2, shows the minute wheel.
        mShowMinute = mode != 3;
    }

    public void setIsLoop(boolean isLoop) {
        mLoop = isLoop;
    }

    public void setMaxHour(int maxHour) {
        mMaxHour = maxHour;
    }

    /**
     * Opens the wheels on current: "HH:mm", a bare hour, or a full date; anything else opens on now.
     */
    public void show(String current) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        if (current != null) {
            Matcher hm = HOUR_MINUTE.matcher(current);
            Matcher h = HOUR.matcher(current);
            // The H:M form is tried first; null or text matching neither pattern keeps the current
            // hour and minute.
            if (hm.find()) {
                // Up to two digits each, so "99:99" parses as 99 and 99; the Math.min calls below
                // bring them into range.
                hour = Integer.parseInt(hm.group(1));
                minute = Integer.parseInt(hm.group(2));
            } else if (h.find()) {
                hour = Integer.parseInt(h.group(1));
                minute = 0;
            }
        }

        // Only the top is clamped, e.g. hour 22 with a max hour of 12 opens the wheel on 12.
        final NumberPicker hourPicker = picker(mMaxHour, Math.min(hour, mMaxHour));
        final NumberPicker minutePicker = picker(59, Math.min(minute, 59));
        // The hidden minute wheel is still added, but its value is ignored when minutes are off.
        minutePicker.setVisibility(mShowMinute ? View.VISIBLE : View.GONE);
        LinearLayout wheels = new LinearLayout(mContext);
        wheels.setGravity(Gravity.CENTER);
        wheels.addView(hourPicker);
        wheels.addView(minutePicker);

        new AlertDialog.Builder(mContext, android.R.style.Theme_Holo_Light_Dialog)
                .setView(wheels)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // takes in a value typed into a wheel's field
                        hourPicker.clearFocus();
                        minutePicker.clearFocus();
                        // In hour-only mode the minute is always 0, e.g. hour 7 gives "<day>
                        // 07:00".
                        int m = mShowMinute ? minutePicker.getValue() : 0;
                        // Locale.US keeps the digits ASCII and %02d pads, so hour 7, minute 5
                        // gives "<day> 07:05".
                        mHandler.handle(String.format(Locale.US, "%s %02d:%02d", day(), hourPicker.getValue(), m));
                    }
                })
                .show();
    }

    private NumberPicker picker(int max, int value) {
        NumberPicker p = new NumberPicker(mContext);
        p.setMinValue(0);
        p.setMaxValue(max);
        p.setValue(value);
        // Wrapping follows mLoop as it was when show() built this wheel.
        p.setWrapSelectorWheel(mLoop);
        return p;
    }

    /**
     * The day part of endDate, else of startDate, else today.
     */
    private String day() {
        for (String date : new String[]{mEndDate, mStartDate}) {
            // The string must start with four, two and two digits joined by dashes; its first ten
            // characters are that day, and endDate is checked before startDate.
            if (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                return date.substring(0, 10);
            }
        }
        // Taken when OK is pressed, in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
