/*
 * Stand-in for AMap's AR camera contract helper SharedMemUtils (no package registry serves it): the
 * 20-byte header at the start of the shared memory, five little-endian ints: the read/write flag
 * (the writer sets "can read" after a frame, the reader sets "can write" back once it took it), the
 * frame's offset, frame id, content size and length.
 */
package com.autonavi.amapauto.gdarcameraservice.utils;

public class SharedMemUtils {
    private static final int FLAG = 0, OFFSET = 4, FRAME_ID = 8, CONTENT_SIZE = 12, LENGTH = 16;
    private static final int CAN_WRITE = 0;
    private static final int CAN_READ = 1;

    public static void initHeader(byte[] header) {
        java.util.Arrays.fill(header, 0, 20, (byte) 0);
    }

    public static void setCanRead(byte[] header) {
        put(header, FLAG, CAN_READ);
    }

    public static boolean canWrite(byte[] header) {
        return get(header, FLAG) == CAN_WRITE;
    }

    public static void setOffset(byte[] header, int offset) {
        put(header, OFFSET, offset);
    }

    public static void setFrameId(byte[] header, int frameId) {
        put(header, FRAME_ID, frameId);
    }

    public static void setContentSize(byte[] header, int size) {
        put(header, CONTENT_SIZE, size);
    }

    public static void setLenght(byte[] header, int length) {
        put(header, LENGTH, length);
    }

    private static void put(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static int get(byte[] b, int at) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v |= (b[at + i] & 0xff) << (8 * i);
        }
        return v;
    }
}
