/*
 * Stand-in for the NetEase push SDK's PushClientReceiver (outside code whose push server is not
 * rebuilt here): the receiver base that turns the SDK's broadcasts (a new device id, a message from a
 * local alarm or the push service) into onGetNewDevId and onReceiveNotifyMessage. By default a
 * message is posted as a notification that opens the activity it names, or the app; while the app is
 * in front only when setForceShowMsgOnFront(true) was set.
 */
package com.netease.pushclient;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.netease.push.utils.NotifyMessage;

public class PushClientReceiver extends BroadcastReceiver {
    public static final String ACTION_NEW_DEVID = "com.netease.pushclient.NEW_DEVID";
    public static final String ACTION_NOTIFY = "com.netease.pushclient.NOTIFY";
    static final String EXTRA_DEVID = "com.netease.pushclient.DEVID";
    static final String EXTRA_ACTIVITY = "com.netease.pushclient.ACTIVITY";
    private static final String CHANNEL = "push";

    private boolean forceShowMsgOnFront;
    private String activityName;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_NEW_DEVID.equals(intent.getAction())) {
            onGetNewDevId(context, intent.getStringExtra(EXTRA_DEVID));
        } else if (ACTION_NOTIFY.equals(intent.getAction())) {
            activityName = intent.getStringExtra(EXTRA_ACTIVITY);
            onReceiveNotifyMessage(context, NotifyMessage.getFrom(intent));
        }
    }

    public void onGetNewDevId(Context ctx, String devId) {
    }

    public void onReceiveNotifyMessage(Context ctx, NotifyMessage msg) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && !forceShowMsgOnFront) {
            PushManager.log("in front, not shown: " + msg);
            return;
        }
        Intent open = activityName == null ? ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
                : new Intent().setClassName(ctx, activityName);
        open = msg.putTo(open).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(ctx, CHANNEL);
        } else {
            builder = new Notification.Builder(ctx);
        }
        String title = msg.getTitle() != null ? msg.getTitle() : ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
        // Repeat protection shows one message once: the same text replaces its earlier notification.
        int id = PushManager.repeatProtect ? (title + msg.getMsg()).hashCode() : (int) System.nanoTime();
        manager.notify(id, builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(msg.getMsg())
                .setAutoCancel(true)
                .setDefaults((PushManager.sound ? Notification.DEFAULT_SOUND : 0) | (PushManager.vibrate ? Notification.DEFAULT_VIBRATE : 0))
                .setContentIntent(PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    public void setForceShowMsgOnFront(boolean force) {
        forceShowMsgOnFront = force;
    }
}
