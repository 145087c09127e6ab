/*
 * Stand-in for AMap's AR camera contract type ImageFormat (no package registry serves it): the pixel
 * formats of the frames in the shared memory, with Android's ImageFormat codes.
 */
package com.autonavi.amapauto.gdarcameraservice;

public enum ImageFormat {
    YV12(android.graphics.ImageFormat.YV12);

    private final int format;

    ImageFormat(int format) {
        this.format = format;
    }

    public int getFormat() {
        return format;
    }
}
