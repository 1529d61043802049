/*
 * Calls native code about every 30 ms on the thread that built the object: each handled message
 * queues the next one before the native call, and the chain ends once a stop is requested.
 */
package com.netease.insightar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class ARLooper {
    private static final int MSG_UPDATE = 0;
    private boolean isRepeating = false;
    private boolean isToStop = false;
    private Handler taskHadler;

    public ARLooper() {
        isRepeating = false;
        isToStop = false;
        // The handler is bound to the constructing thread's looper, so the object must be created
        // on a thread that has one.
        taskHadler = new Handler(Looper.myLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // 未停止时，30ms后再次触发
                if (!isToStop) {
                    taskHadler.sendEmptyMessageDelayed(MSG_UPDATE, 30);
                }
                Log.i("", "looper");
                onARLooperUpdate();
            }
        };
    }

    /**
     * 开始循环
     */
    public void startRepeating() {
        if (isRepeating) {
            return;
        }
        isRepeating = true;
        isToStop = false;
        // An update still queued from before a stop is dropped, so one chain runs.
        taskHadler.removeMessages(MSG_UPDATE);
        taskHadler.sendEmptyMessageDelayed(MSG_UPDATE, 30);

    }

    public void stopRepeating() {
        // Only sets the flags, so an update already queued still fires once, runs the native call
        // and then does not queue another.
        isToStop = true;
        isRepeating = false;
    }

    /**
     * 通知native层更新
     */
    private native void onARLooperUpdate();
}
