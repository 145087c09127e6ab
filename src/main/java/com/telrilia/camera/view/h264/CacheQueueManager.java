/*
 * Buffers incoming frames and hands them, one per tick, to a consumer callback at a paced rate on
 * the main thread. Producers feed frames through the callback returned by getIFrameCallBack, which
 * ignores everything until a header gate opens and then appends to datalist under queueLock. The
 * first accepted frame starts a self-rescheduling Handler loop that removes one frame per tick and
 * passes it to the callback set with setAdasFrameCallback. Setting a new consumer empties the
 * queue and closes the gate again.
 */
package com.telrilia.camera.view.h264;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.util.LogUtils;
import com.serenegiant.usb.IFrameCallback;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class CacheQueueManager {
    /**
     * Guards every add, removeFirst and clear on datalist, since frames can be added between ticks
     * of the main-thread loop.
     */
    String queueLock = "110";
    private static CacheQueueManager instance;
    /**
     * cruxCount counts matching headers seen while the gate is closed and is compared with
     * filterCount.
     */
    private int count = 0, cruxCount = 0;
    private int filterCount = 0;
    private boolean onlyOne = false;

    /**
     * CACHE_SIZE is the backlog above which the wait between ticks drops to zero; DATA_RATE is the
     * usual wait in milliseconds.
     */
    public int CACHE_SIZE = 5;
    public int DATA_RATE = 39;

    public static final int WAHT_PROCESS_DATA = 1;
    private long lastTime = 0L;
    private boolean isReady = false;
    /**
     * Bound to the main looper, so process and the consumer's onFrame run on the main thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WAHT_PROCESS_DATA) {
                process();
            }
        }
    };

    /**
     * Created lazily without locking.
     */
    public static CacheQueueManager getInstance() {
        if (null == instance) {
            instance = new CacheQueueManager();
        }
        return instance;
    }

    private IFrameCallback mAdasFrameCallback;

    private synchronized void process() {
        if (datalist == null) {
            mHandler.sendEmptyMessageDelayed(WAHT_PROCESS_DATA, 1);
            return;
        }
        if (datalist.size() > 0) {
            int defaultDelay = DATA_RATE;
            long currentTime = System.currentTimeMillis();
            // lastTime is updated only on ticks that find frames, so the gap also covers
            // empty-queue polling.
            if (lastTime != 0) {
                long offset = currentTime - lastTime;
                lastTime = currentTime;
                // With DATA_RATE 39, a gap of 150 ms gives a wait of 59 ms.
                if (offset > 100) {
                    defaultDelay = 20 + DATA_RATE;
                    LogUtils.d("延长间隔");
                }
                // A backlog check comes last so it overrides the longer wait: with six frames
                // queued and CACHE_SIZE 5, the next tick runs at once.
                if (datalist.size() > CACHE_SIZE) {
                    defaultDelay = 0;
                    LogUtils.d("超过缓存上限" + datalist.size());
                }
            } else {
                // The first tick with data only records the time and runs again at once.
                lastTime = currentTime;
                defaultDelay = 0;
            }
            // The next tick is scheduled before delivery, so the loop keeps running while no
            // callback is set; the frames queued meanwhile are dropped.
            mHandler.sendEmptyMessageDelayed(WAHT_PROCESS_DATA, defaultDelay);
            if (mAdasFrameCallback != null && datalist.size() > 0) {
                try {
                    synchronized (queueLock) {
                        mAdasFrameCallback.onFrame(datalist.removeFirst());
                    }
                } catch (NoSuchElementException e) {
                    e.printStackTrace();
                    LogUtils.d("NoSuchElementException " + datalist.size());
                    mHandler.removeMessages(WAHT_PROCESS_DATA);
                }
            } else {
                LogUtils.d("cache mAdasFrameCallback == null");
                synchronized (queueLock) {
                    datalist.clear();
                }
                return;
            }
        } else {
            // An empty queue is polled every 10 ms, so the loop never stops once started.
            mHandler.sendEmptyMessageDelayed(WAHT_PROCESS_DATA, 10);
        }
    }

    public IFrameCallback getIFrameCallBack() {
        return mFrameCallBack;
    }

    public void setAdasFrameCallback(IFrameCallback iFrameCallback) {
        // Resets gating so the new consumer starts only after fresh matching headers, with none
        // of the frames queued before.
        cruxCount = 0;
        isReady = false;
        synchronized (queueLock) {
            datalist.clear();
        }
      this.mAdasFrameCallback = iFrameCallback;
    }

    public void setfilterCount(int data) {
        filterCount = data;
    }

    private IFrameCallback mFrameCallBack = new IFrameCallback() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onFrame(byte[] bytes) {
            // Gated frames are dropped, not queued, so nothing before the gate opens reaches the
            // consumer.
            if (!isCruxData(bytes)) {
                LogUtils.d("无效侦");
                return;
            }
            if (bytes == null) {
                LogUtils.d("空数据");
                return;
            }
            if (datalist == null){
                datalist = new LinkedList<>();
            }
            synchronized (queueLock) {
                datalist.add(bytes);
            }

            // onlyOne is never cleared, so only the first accepted frame starts the loop; later
            // ticks reschedule themselves.
            if (!onlyOne) {
                onlyOne = true;
                mHandler.sendEmptyMessage(WAHT_PROCESS_DATA);
            }
        }
    };
    LinkedList<byte[]> datalist = new LinkedList<>();

    /**
     * Once isReady is set, every frame passes without checking its header until
     * setAdasFrameCallback resets it.
     */
    private boolean isCruxData(byte[] pPayload) {
        if (isReady) {
            return true; // 已启动的true
        }
        byte[] head = new byte[5];
        if (!isReady) {
            try {
                // Only payloads longer than five bytes are checked; shorter ones leave the gate
                // closed.
                if (pPayload.length > 5) {
                    System.arraycopy(pPayload, 0, head, 0, head.length);
                    String headStr = CameraStateUtil.bytes2HexString(head);
                    if (headStr != null) {
                        if (headStr.equals("0000000167")) {
                            LogUtils.d("获取关键帧成功 " + cruxCount);
                            // With filterCount 2, the third matching header opens the gate; with
                            // filterCount 0, the first does.
                            if (++cruxCount > filterCount) {
                                isReady = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isReady;
    }
}
