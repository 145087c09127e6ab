/*
 * Converts raw camera YUV 4:2:0 frames between planar and interleaved layouts (YV12, I420, NV21,
 * NV12), scales and rotates them, and turns NV21 into Bitmaps either by a JPEG round trip or by a
 * RenderScript YUV-to-RGB intrinsic. Each buffer is a width*height luma plane followed by
 * width*height/2 chroma bytes. The RenderScript path needs the public rs and yuvToRgbIntrinsic
 * fields set by the caller first, and it builds its allocations once in static fields that later
 * calls reuse. Helpers also read a bitmap from a path and write bytes to external storage on a new
 * background thread.
 */
package com.telrilia.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;

public class YuvUtils {
    /**
     * Must be assigned before NV21ToBitmap2 runs, because the types and allocations are built from
     * it.
     */
    public static RenderScript rs;
    public static ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;

    /**
     * Created together on the first NV21ToBitmap2 call while yuvType is null and never reset, so
     * every later call reuses the first call's input length and output width and height.
     */
    private static Type.Builder yuvType, rgbaType;
    private static Allocation in, out;

    /**
     * Nearest-neighbour scaling with 16.16 fixed-point ratios; dstbuf must hold
     * szDetect.x*szDetect.y*3/2 bytes.
     */
    public static void YV12Resize(byte[] srcbuf, final Point szBuf, byte[] dstbuf, final Point szDetect) {
        int w1 = szBuf.x, halfW1 = szBuf.x / 2;
        int w2 = szDetect.x, halfW2 = szDetect.x / 2;

        // Example: source width 640 and target width 320 give si=(640<<16)/320=131072, which is
        // 2.0, so target column 5 reads source column (5*131072)>>16=10. Sizes must stay below
        // 32768 for the shift to fit in an int.
        int si = (w1 << 16) / szDetect.x; // zoom ratio
        int sj = (szBuf.y << 16) / szDetect.y;
        // Y plane
        for (int j = 0; j < szDetect.y; ++j) {
            int sj1 = ((j * sj) >> 16);
            for (int i = 0; i < szDetect.x; ++i) {
                int i1 = (i * si) >> 16;
                dstbuf[j * w2 + i] = srcbuf[sj1 * w1 + i1];
            }
        }
        // chroma planes
        for (int j = 0; j < (szDetect.y / 2); ++j) {
            // Chroma rows use the same ratio as luma, so chroma row j maps to source chroma row
            // (j*sj)>>16.
            int sj1 = ((j * sj) >> 16);
            for (int i = 0; i < (szDetect.x / 2); ++i) {
                int i1 = (i * si) >> 16;
                // Chroma rows hold half-width samples, so halfW1 and halfW2 are the chroma row
                // strides of source and target.
                dstbuf[szDetect.y * w2 + j * halfW2 + i] = srcbuf[szBuf.y * w1 + sj1 * halfW1 + i1];
                // The second chroma plane starts a quarter frame after the first;
                // (szDetect.y*halfW2)/2 equals w2*h2/4.
                dstbuf[szDetect.y * w2 + j * halfW2 + (szDetect.y * halfW2) / 2 + i] = srcbuf[szBuf.y
                        * w1 + sj1 * halfW1 + (szBuf.y * halfW1) / 2 + i1];
            }
        }
    }


    /**
     * 将NV21格式图片旋转180度
     */
    public static byte[] flipYUV420(byte[] bytes, int width, int height) {
        // Reversing the luma bytes sends pixel (x,y) to (width-1-x, height-1-y); with width 4 and
        // height 2, output byte 0 is input byte 7.
        byte[] flippedBytes = new byte[width * height * 3 / 2];
        int d = 0;
        for (int i = width * height - 1; i >= 0; i--) {
            flippedBytes[d++] = bytes[i];
        }

        // 逆序复制色度数据，保持每对VU的顺序
        for (int i = width * height * 3 / 2 - 1; i >= width * height; i -= 2) {
            flippedBytes[d++] = bytes[i - 1];
            flippedBytes[d++] = bytes[i];
        }
        return flippedBytes;
    }

    /**
     * yuv的 swap YV12 to I420
     * @param src
     * @param dst
     */
    public static void swapYV12toI420(byte[] src, byte[] dst, int width, int height) {
        int ysize = width * height;
        try {
            System.arraycopy(src, 0, dst, 0, ysize);  //y
            // Exceptions, such as arrays that are too short, are only logged, so dst may be left
            // partly written.
            System.arraycopy(src, ysize + ysize / 4, dst, ysize, ysize / 4); //u  <-- v
            System.arraycopy(src, ysize, dst, ysize / 4 + ysize, ysize / 4); //v   <-- u
        } catch (Exception e) {
            Log.d("YuvUtils", e.toString());
        }
    }

    /**
     * YV12 to I420
     *
     * @return
     */
    public static byte[] swapYV12toI420(byte[] yv12bytes, int width, int height) {
        // The output has the input's length. The two quarter planes swap places by shifting the
        // index by one quarter size: for 4x4, i420[16..19] takes yv12[20..23] and i420[20..23]
        // takes yv12[16..19].
        byte[] i420bytes = new byte[yv12bytes.length];
        for (int i = 0; i < width * height; i++)
            i420bytes[i] = yv12bytes[i];
        for (int i = width * height; i < width * height
                + (width / 2 * height / 2); i++)
            i420bytes[i] = yv12bytes[i + (width / 2 * height / 2)];
        for (int i = width * height + (width / 2 * height / 2); i < width * height
                + 2 * (width / 2 * height / 2); i++)
            i420bytes[i] = yv12bytes[i - (width / 2 * height / 2)];
        return i420bytes;
    }

    /**
     * 将从相机中采集到的NV21数据经JPG压缩后转换为Bitmap
     *
     * @param nv21   相机中采集到的NV21数据
     * @param width  nv21数据的宽
     * @param height nv21数据的高
     */
    public static Bitmap NV21ToBitmap(byte[] nv21, int width, int height) {
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 still goes through lossy JPEG, so the decoded pixels can differ slightly
        // from the input.
        image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, stream);
        byte[] jpg = stream.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // get() is called at once, so the caller holds the only strong reference to the decoded
        // Bitmap, or null if decoding fails.
        return new SoftReference<Bitmap>(BitmapFactory.decodeByteArray(jpg, 0, jpg.length, options)).get();
    }


    /**
     * NV21转NV12
     */
    public static void NV21ToNV12(byte[] nv21, byte[] nv12, int width, int height) {
        // Null arrays return without writing anything.
        if (nv21 == null || nv12 == null) return;
        int ySize = width * height;
        System.arraycopy(nv21, 0, nv12, 0, ySize);
        for (int i = 0; i < ySize; i++) {
            nv12[i] = nv21[i];
        }
        // NV21 chroma is stored as V,U pairs: this loop moves each V to the odd slot, and the next
        // loop moves each U to the even slot, which gives NV12's U,V order.
        for (int i = 0; i < ySize / 2; i += 2) {
            nv12[ySize + i + 1] = nv21[i + ySize];
        }
        for (int i = 0; i < ySize / 2; i += 2) {
            nv12[ySize + i] = nv21[i + ySize + 1];
        }
    }

    /**
     * 格式NV12转YUV420P
     */
    public static void NV12ToYuv420P(byte[] nv12, byte[] yuv420p, int width, int height) {
        int ySize = width * height;
        for (int i = 0; i < ySize; i++) {
            yuv420p[i] = nv12[i];
        }
        int index = 0;
        // Even chroma bytes (U) fill the plane at ySize, and odd ones (V) fill the plane at
        // ySize*5/4, which yields I420 order.
        for (int i = 0; i < ySize / 2; i += 2) {
            yuv420p[ySize + index] = nv12[ySize + i];
            index++;
        }
        index = 0;
        for (int i = 1; i < ySize / 2; i += 2) {
            yuv420p[ySize * 5 / 4 + index] = nv12[ySize + i];
            index++;
        }
    }

    /**
     * YUV420转NV21
     *
     * @param yuv  要转换的yuv数据
     * @param nv21 转换后的NV21数据
     */
    public static void I420ToNV21(byte[] yuv, byte[] nv21, int width, int height) {
        int len = width * height;
        System.arraycopy(yuv, 0, nv21, 0, len);
        int i = 0;
        while (i < len / 4) {
            // V comes from the second planar plane and goes to even slots, U goes to odd slots;
            // with width 4 and height 2, nv21[8]=yuv[10] and nv21[9]=yuv[8].
            nv21[len + 2 * i] = yuv[len * 5 / 4 + i];
            nv21[len + 2 * i + 1] = yuv[len + i];
            i++;
        }
    }

    /**
     * YV12转NV21
     *
     * @param yv12 输入的yv12数据
     * @param nv21 转码后的nv21数据
     */
    public static void YV12toNV21(byte[] yv12, byte[] nv21, int width, int height) {
        try {
            int len = width * height;
            int len4 = len / 4;
            int i = 0;
            System.arraycopy(yv12, 0, nv21, 0, len);
            while (i < len4) {
                // The first YV12 chroma plane is V, so it fills the even NV21 slots; any exception
                // is printed and leaves nv21 partly written.
                nv21[len + 2 * i] = yv12[len + i];
                nv21[len + 2 * i + 1] = yv12[len * 5 / 4 + i];
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Returns null if any step throws. All calls share the static in and out allocations.
     */
    public static Bitmap NV21ToBitmap2(byte[] nv21, int width, int height) {// nv21 是摄像回传的byte数组,width height是预览尺寸

        try {
            //声明需要申请的数组大小
             if (yuvType == null) {
                 //创建nv21数据的输入数组
                 yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
                 in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

                 //**yuvToRgbIntrinsic，设置出数据类型为RGBA_8888
                 rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
                 // The output size is fixed by the first call's width and height.
                 out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
            }

            // copyFrom expects nv21 to match the length the input allocation was created with.
            in.copyFrom(nv21);
            yuvToRgbIntrinsic.setInput(in);
            yuvToRgbIntrinsic.forEach(out);

            //创建对应图片大小的bitmap
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            //将转换结果复制到bitmap
            out.copyTo(bm);

            return bm;
        } catch (Exception e) {
            e.printStackTrace();
        }

       return null;
    }

    public static void distoryBitmap(Bitmap bitmap){
         // The recycled check lets repeated calls on the same bitmap do nothing after the first.
         if (bitmap != null && !bitmap.isRecycled()) {
             bitmap.recycle();
         }
    }



    /**
     * 要将对应路径的图片保存在bitmap中
     * 读取路径中的图片，然后将其转化为位图
     */
    public static Bitmap readBitmapByPath(String path) {
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
        ops.inInputShareable = true;
        // These are decoding hints only; decodeFile returns null when the path cannot be decoded.
        ops.inPurgeable = true;

        return BitmapFactory.decodeFile(path, ops);
    }


    /**
     * synchronized covers only creating and starting the thread. The file work runs later on that
     * thread, so the method returns before the write is done.
     */
    public static synchronized void writeFileToSDCard(final byte[] content, final String foldName,final String fileName, final boolean append,  final boolean autoLine) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String filePath = null;
                    if (TextUtils.isEmpty(foldName)) {
                        // An empty folder name writes straight into the external storage root.
                        filePath = Environment.getExternalStorageDirectory() + File.separator;
                    } else {
                        filePath = Environment.getExternalStorageDirectory() + File.separator+ foldName + File.separator;
                    }

                    File fileDir = new File(filePath);
                    if (!fileDir.exists()) {
                        if (!fileDir.mkdirs()) {
                            LogUtils.d("!fileDir.mkdirs()");
                            return;
                        }
                    }
                    File file = null;
                    if (TextUtils.isEmpty(fileName)){
                        // An empty file name falls back to app_log.txt in the chosen folder.
                        file = new File(filePath + "app_log.txt");
                    }else{
                        file = new File(filePath + fileName);
                    }
                    RandomAccessFile raf = null;
                    FileOutputStream out = null;
                    try {
                        if (append){
                            raf = new RandomAccessFile(file, "rw");
                            // Seeking to the current length puts the new bytes at the end; the
                            // newline from autoLine is added only in this append branch.
                            raf.seek(file.length());
                            raf.write(content);
                            if (autoLine) {
                                raf.write("\n".getBytes());
                            }

                        }else {
                            // Without append, FileOutputStream truncates any existing file before
                            // writing.
                            out = new FileOutputStream(file);
                            out.write(content);
                            out.flush();
                        }
                    } catch (IOException e) {
                        LogUtils.d("IOException "+e.getMessage());
                        e.printStackTrace();
                    }finally {
                        try {
                            // Only one of raf and out is ever opened, and this closes whichever
                            // one is non-null.
                            if (raf!=null)
                                raf.close();
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // Nothing is written when external storage is not mounted.
                    LogUtils.d("sdCardnoExist");
                }
            }
        }).start();
    }

}
