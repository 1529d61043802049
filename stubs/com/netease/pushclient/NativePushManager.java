/*
 * Stand-in for the NetEase push SDK's local alarms (outside code that is not rebuilt here), doing the
 * real work with AlarmManager on the context PushManager.init kept: an alarm is made under a name, given
 * a time, then either one date or a set of weekdays (Monday bit 0 ... Sunday bit 6), and started. When
 * it goes off, it broadcasts its message to the app's PushClientReceiver, which posts the notification
 * that opens the activity named.
 */
package com.netease.pushclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.netease.push.utils.NotifyMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativePushManager {
    static final String EXTRA_ALARM = "com.netease.pushclient.ALARM";
    private static final Map<String, Alarm> alarms = new HashMap<>();
    private static final List<PendingIntent> scheduled = new ArrayList<>();

    private static class Alarm {
        final Intent broadcast;
        int hour;
        int minute;
        Calendar once;
        int weekMask;

        Alarm(Intent broadcast) {
            this.broadcast = broadcast;
        }
    }

    /**
     * @return whether the alarm was made; a blank name makes none
     */
    public static boolean newAlarm(String name, String activityName, String message, String extra) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        Intent broadcast = new NotifyMessage(null, message, extra).putTo(new Intent(PushClientReceiver.ACTION_NOTIFY))
                .putExtra(PushClientReceiver.EXTRA_ACTIVITY, activityName).putExtra(EXTRA_ALARM, name);
        alarms.put(name, new Alarm(broadcast));
        return true;
    }

    public static void setAlarmTime(String name, int hour, int minute) {
        Alarm alarm = alarms.get(name);
        alarm.hour = hour;
        alarm.minute = minute;
    }

    /**
     * @param month as Calendar counts it, January being 0
     */
    public static void setOnce(String name, int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month, day);
        alarms.get(name).once = date;
    }

    public static void setWeekRepeat(String name, int weekMask) {
        alarms.get(name).weekMask = weekMask;
    }

    /**
     * Schedules the alarm once, or weekly on each selected weekday.
     *
     * @return whether anything was scheduled
     */
    public static boolean startAlarm(String name) {
        Alarm alarm = alarms.get(name);
        Context context = PushManager.context;
        if (alarm == null || context == null) {
            return false;
        }
        alarm.broadcast.setPackage(context.getPackageName());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm.once != null) {
            Calendar time = (Calendar) alarm.once.clone();
            time.set(Calendar.HOUR_OF_DAY, alarm.hour);
            time.set(Calendar.MINUTE, alarm.minute);
            alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), schedule(context, alarm, name, 0));
            return true;
        }
        boolean any = false;
        for (int bit = 0; bit < 7; bit++) {
            if ((alarm.weekMask & (1 << bit)) == 0) {
                continue;
            }
            Calendar time = Calendar.getInstance();
            time.set(Calendar.DAY_OF_WEEK, bit == 6 ? Calendar.SUNDAY : Calendar.MONDAY + bit);
            time.set(Calendar.HOUR_OF_DAY, alarm.hour);
            time.set(Calendar.MINUTE, alarm.minute);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            while (time.getTimeInMillis() <= System.currentTimeMillis()) {
                time.add(Calendar.DATE, 7);
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7,
                    schedule(context, alarm, name, bit + 1));
            any = true;
        }
        return any;
    }

    public static void removeAllAlarms() {
        Context context = PushManager.context;
        if (context != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (PendingIntent pendingIntent : scheduled) {
                alarmManager.cancel(pendingIntent);
            }
        }
        scheduled.clear();
        alarms.clear();
    }

    private static PendingIntent schedule(Context context, Alarm alarm, String name, int day) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (name + "#" + day).hashCode(), alarm.broadcast,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        scheduled.add(pendingIntent);
        return pendingIntent;
    }
}
