/*
 * Holds an hour and a minute, set once by the constructor and read back through the getters;
 * nothing checks their range.
 */
package com.telrilia.camera.bean;

/**
 * Start time of the park monitor.
 */
public class ParkMonitorTimeBean {
    private int hour;
    private int min;

    public ParkMonitorTimeBean(int hour, int min) {
        this.hour = hour;
        this.min = min;
    }

    public int getHour() {
        return hour;
    }

    public int getMin() {
        return min;
    }
}
