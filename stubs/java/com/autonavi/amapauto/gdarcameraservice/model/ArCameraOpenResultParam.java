/*
 * Stand-in for AMap's AR camera contract type ArCameraOpenResultParam (no package registry serves
 * it): what onOpened tells AMap of the frames in the shared memory, parcelled in one order both ways.
 */
package com.autonavi.amapauto.gdarcameraservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The fields can be set but not read back here: only writeToParcel and toString expose them, and
 * an instance made with the default constructor carries four zeros.
 */
public class ArCameraOpenResultParam implements Parcelable {
    private int imageSize;
    private int imageWidth;
    private int imageHeight;
    private int imageFormat;

    public ArCameraOpenResultParam() {
    }

    protected ArCameraOpenResultParam(Parcel in) {
        imageSize = in.readInt();
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        imageFormat = in.readInt();
    }

    public static final Creator<ArCameraOpenResultParam> CREATOR = new Creator<ArCameraOpenResultParam>() {
        @Override
        public ArCameraOpenResultParam createFromParcel(Parcel in) {
            return new ArCameraOpenResultParam(in);
        }

        @Override
        public ArCameraOpenResultParam[] newArray(int size) {
            return new ArCameraOpenResultParam[size];
        }
    };

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imageSize);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeInt(imageFormat);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ArCameraOpenResultParam{imageSize=" + imageSize + ", imageWidth=" + imageWidth
                + ", imageHeight=" + imageHeight + ", imageFormat=" + imageFormat + "}";
    }
}
