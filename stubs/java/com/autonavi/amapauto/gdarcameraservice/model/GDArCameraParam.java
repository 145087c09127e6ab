/*
 * Stand-in for AMap's AR camera contract type GDArCameraParam (no package registry serves it): the
 * camera parameters AMap passes to initCamera, parcelled field by field in one order both ways.
 */
package com.autonavi.amapauto.gdarcameraservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GDArCameraParam implements Parcelable {
    public int width;
    public int height;
    public int fps;
    public int format;

    public GDArCameraParam() {
    }

    protected GDArCameraParam(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        fps = in.readInt();
        format = in.readInt();
    }

    public static final Creator<GDArCameraParam> CREATOR = new Creator<GDArCameraParam>() {
        @Override
        public GDArCameraParam createFromParcel(Parcel in) {
            return new GDArCameraParam(in);
        }

        @Override
        public GDArCameraParam[] newArray(int size) {
            return new GDArCameraParam[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(fps);
        dest.writeInt(format);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "GDArCameraParam{width=" + width + ", height=" + height + ", fps=" + fps + ", format=" + format + "}";
    }
}
