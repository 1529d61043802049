/*
 * Checks how LocalPushServices turns a JSON rule into AlarmManager alarms, and what happens when
 * one fires. setUp makes a plain activity Unity's current activity and starts the push service.
 * Each test passes a rule from rule() and reads back every scheduled alarm, keyed by alarm name
 * and day of week. WeekSwitch, RepeatCycle and RepeatWeekOfMonth select one-shot alarms next week
 * or this week, the nth weekday of a month, or weekly repeats. tearDown stops every local push and
 * restores the default locale.
 */
package com.netease.ntunisdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LocalPushServicesTest {
    private static final String MAIN = "com.netease.ntunisdk.unisdk4UnityPlugin.AndroidPlugin";
    private Activity activity;
    private ShadowAlarmManager alarms;
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US); // weeks start on Sunday
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before StartPushServices, which takes no context of its own.
        UnityPlayer.currentActivity = activity;
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        LocalPushServices.StartPushServices();
        idle();
    }

    @After
    public void tearDown() {
        // Cancels the alarms this test scheduled.
        LocalPushServices.StopAllLocalPush();
        idle();
        Locale.setDefault(locale);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rule(String name, int hour, int count, String cycle, String weeks, int weekSwitch) {
        // Every rule fires at minute 30 with RepeatInterval 0. cycle and weeks are spliced in as
        // raw JSON, so callers pass array text or "null".
        return "{\"ID\":1,\"name\":\"" + name + "\",\"PushTime_Hour\":" + hour + ",\"PushTime_Minute\":30,"
                + "\"RepeatCount\":" + count + ",\"RepeatInterval\":0,\"WeekSwitch\":" + weekSwitch
                + ",\"RepeatCycle\":" + cycle + ",\"RepeatWeekOfMonth\":" + weeks
                + ",\"PushMessage\":\"Come back\",\"ActivityName\":\"" + MAIN + "\"}";
    }

    /** Each scheduled alarm by name, as its trigger time. */
    private TreeMap<String, Calendar> scheduled(String json) {
        LocalPushServices.StartLocalPush(json);
        idle();
        TreeMap<String, Calendar> byName = new TreeMap<>();
        // Keys are the alarm's ALARM extra, "@" and the Calendar day of week; for example "r0@2"
        // is alarm r0 on Monday. The TreeMap sorts keys so that tests can compare them in order.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(alarm.getTriggerAtMs());
            byName.put(broadcast.getStringExtra("com.netease.pushclient.ALARM") + "@" + time.get(Calendar.DAY_OF_WEEK), time);
            // Every alarm's broadcast must carry the rule's message.
            assertEquals("Come back", NotifyMessage.getFrom(broadcast).getMsg());
        }
        return byName;
    }

    private static String hourMinute(Calendar time) {
        return time.get(Calendar.HOUR_OF_DAY) + ":" + time.get(Calendar.MINUTE);
    }

    @Test
    public void startingThePushServiceTurnsItsSwitchesOn() {
        List<String> log = ShadowLog.getLogsForTag("PushManager").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(log.containsAll(List.of("debug false", "init", "service started", "sound true", "vibrate true", "repeat protect true")));
    }

    @Test
    public void nextWeekGivesOneShotAlarmsOnTheSelectedDays() {
        Calendar now = Calendar.getInstance();
        // WeekSwitch 2 with cycle [1,3,7] gives one alarm each on Calendar days 1, 2 and 4
        // (Sunday, Monday, Wednesday). Each is at 20:30, within the next two weeks, with no repeat
        // interval, so it fires once.
        TreeMap<String, Calendar> byName = scheduled(rule("daily", 20, 0, "[1,3,7]", "null", 2));
        assertEquals(List.of("daily21@1", "daily22@2", "daily24@4"), new ArrayList<>(byName.keySet()));
        for (Calendar time : byName.values()) {
            assertEquals("20:30", hourMinute(time));
            long days = (time.getTimeInMillis() - now.getTimeInMillis()) / AlarmManager.INTERVAL_DAY;
            assertTrue(days >= 0 && days < 14);
        }
        assertTrue(alarms.getScheduledAlarms().stream().allMatch(a -> a.getIntervalMs() == 0));
    }

    @Test
    public void thisWeekSkipsTheDaysThatHavePassed() {
        Calendar now = Calendar.getInstance();
        // WeekSwitch 1 with no cycle covers the whole week but keeps only days still ahead: a
        // later day, or today if it is before 00:30. For example, on a Wednesday at 10:00 only
        // daily15@5, daily16@6 and daily17@7 remain.
        TreeMap<String, Calendar> byName = scheduled(rule("daily", 0, 0, "null", "null", 1));
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            boolean beforeHalfPastMidnight = now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) < 30;
            boolean future = day > now.get(Calendar.DAY_OF_WEEK) || (day == now.get(Calendar.DAY_OF_WEEK) && beforeHalfPastMidnight);
            assertEquals("day " + day, future, byName.containsKey("daily1" + day + "@" + day));
        }
        // Every alarm must lie after now and in the current week of the year.
        assertTrue(byName.values().stream().allMatch(t -> t.after(now) && t.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR)));
    }

    @Test
    public void monthRuleTakesTheNthWeekdayOfThisOrTheNextMonth() {
        Calendar now = Calendar.getInstance();
        // Cycle [2,5] with week-of-month [2] gives the second Tuesday and the second Friday, keyed
        // m23@3 and m26@6.
        TreeMap<String, Calendar> byName = scheduled(rule("m", 9, 0, "[2,5]", "[2]", 0));
        assertEquals(List.of("m23@3", "m26@6"), new ArrayList<>(byName.keySet()));
        for (Calendar time : byName.values()) {
            assertEquals(2, time.get(Calendar.DAY_OF_WEEK_IN_MONTH));
            assertTrue(time.after(now));
            // months counts calendar months from now to the alarm, across a year change. thisMonth
            // rebuilds the same second weekday in the current month, and it must already have
            // passed whenever the alarm falls in the next month.
            int months = (time.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + time.get(Calendar.MONTH) - now.get(Calendar.MONTH);
            Calendar thisMonth = (Calendar) time.clone();
            thisMonth.add(Calendar.MONTH, -months);
            thisMonth.set(Calendar.DAY_OF_WEEK, time.get(Calendar.DAY_OF_WEEK));
            thisMonth.set(Calendar.DAY_OF_WEEK_IN_MONTH, 2);
            assertTrue(months == 0 || (months == 1 && !thisMonth.after(now)));
        }
    }

    @Test
    public void weeklyAlarmsAreAnHourApartAndNamedByCount() {
        // RepeatCount 3 gives alarms r0, r1 and r2 on Monday at 20:30, 21:30 and 22:30, each
        // repeating every 7 days.
        TreeMap<String, Calendar> byName = scheduled(rule("r", 20, 3, "[1]", "[]", 0));
        assertEquals(List.of("r0@2", "r1@2", "r2@2"), new ArrayList<>(byName.keySet()));
        assertEquals(List.of("20:30", "21:30", "22:30"), byName.values().stream().map(LocalPushServicesTest::hourMinute).collect(Collectors.toList()));
        assertTrue(alarms.getScheduledAlarms().stream().allMatch(a -> a.getIntervalMs() == 7 * AlarmManager.INTERVAL_DAY));

        // Stopping all leaves no alarms. After that, a rule with switch 0 and no cycle gives seven
        // alarms named plainly "all", one per day.
        LocalPushServices.StopAllLocalPush();
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(7, scheduled(rule("all", 8, 0, "null", "null", 0)).keySet().stream().filter(k -> k.startsWith("all@")).count());
    }

    @Test
    public void aPartialRuleIsLoggedAndWhatWasParsedSchedules() {
        // Only the PushMessage field is removed; one alarm is still scheduled and the missing
        // field is logged under PushTag. Text that is not JSON adds no alarm.
        String partial = rule("p", 7, 0, "[6]", "null", 0).replace(",\"PushMessage\":\"Come back\"", "");
        LocalPushServices.StartLocalPush(partial);
        idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(ShadowLog.getLogsForTag("PushTag").stream().anyMatch(l -> l.msg.contains("PushMessage")));
        LocalPushServices.StartLocalPush("not json");
        idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void anAlarmShowsItsMessageEvenInFrontAndOpensTheActivity() {
        scheduled(rule("r", 20, 0, "[4]", "null", 0));
        // Firing the alarm posts one notification with the rule's message. Its tap intent opens
        // the rule's ActivityName with the same NotifyMessage attached.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle();
        List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Come back", shadowOf(shown.get(0)).getContentText());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MAIN, open.getComponent().getClassName());
        assertEquals("Come back", NotifyMessage.getFrom(open).getMsg());

        // A new-device-id broadcast limited to this package reaches RemotePushClientReceiver,
        // which logs "regId:" followed by the id.
        activity.sendBroadcast(new Intent(PushClientReceiver.ACTION_NEW_DEVID).setPackage(activity.getPackageName())
                .putExtra("com.netease.pushclient.DEVID", "dev-42"));
        idle();
        assertTrue(ShadowLog.getLogsForTag(RemotePushClientReceiver.TAG).stream().anyMatch(l -> l.msg.equals("regId:dev-42")));
    }
}
