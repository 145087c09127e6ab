package com.telrilia.camera.adas.bean;

import com.fenrino.adas.ADASLane;
import com.fenrino.adas.ADASVehicle;

import java.util.List;

/**
 * One processed frame: what the overlay draws. Lanes and vehicles are in the frame's pixels (width x height) and
 * carry their warning flags.
 */
public class DrawInfo {

    private final float speed;
    private final AdasConfig config;
    private final int width;
    private final int height;
    private final List<ADASLane> lanes;
    private final List<ADASVehicle> vehicles;

    public DrawInfo(float speed, AdasConfig config, int width, int height, List<ADASLane> lanes,
                    List<ADASVehicle> vehicles) {
        this.speed = speed;
        this.config = config;
        this.width = width;
        this.height = height;
        this.lanes = lanes;
        this.vehicles = vehicles;
    }

    /**
     * The vehicle's speed in m/s; negative when unknown.
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * The calibration at this frame, or null when the engine has none.
     */
    public AdasConfig getConfig() {
        return config;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<ADASLane> getLanes() {
        return lanes;
    }

    public List<ADASVehicle> getVehicles() {
        return vehicles;
    }
}
