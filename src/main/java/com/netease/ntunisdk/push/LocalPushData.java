/*
 * Turns one JSON push description into local alarms through NativePushManager. The constructor
 * parses the JSON into fields, and StartPush then picks one of three modes in a fixed order. A
 * positive WeekSwitch gives one-off alarms on each selected weekday of this week or next week.
 * Otherwise a non-empty RepeatWeekOfMonth gives one-off alarms on the Nth weekday of a month.
 * Otherwise weekly repeating alarms use RepeatCycle as the weekday mask. Each alarm name is name
 * joined with mode-specific numbers, so the names are what keep one alarm apart from another.
 */
package com.netease.ntunisdk.push;

import android.util.Log;

import com.netease.pushclient.NativePushManager;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPushData{
	String name;
	int ID;
	int RepeatWeekOfMonth[]; //每月重复的周次
	int PushTime_Hour;
	int PushTime_Minute;
	int RepeatCount;
	int RepeatInterval;
	/**
	 * Weekday bit mask: bit 0 is Monday through bit 6 Sunday, so 0x7F means every day.
	 */
	int RepeatCycle;//每周重复位置
	/**
	 * 0 turns the weekly one-off mode off; 2 starts a week later, and any other positive value
	 * starts this week.
	 */
	int WeekSwitch;
	
	String PushMessage;
	String ActivityName;
	
	/**
	 * Any missing key or wrong type throws JSONException, which is logged; fields after the
	 * failing key keep their defaults (0 or null).
	 */
	private void ParseFromJson(String jsonStr){
		try{
			JSONObject jsonData = new JSONObject(jsonStr);
			this.ID = jsonData.getInt("ID");
			this.name = jsonData.getString("name");
			
			this.PushTime_Hour = jsonData.getInt("PushTime_Hour");
			this.PushTime_Minute = jsonData.getInt("PushTime_Minute");
			this.RepeatCount = jsonData.getInt("RepeatCount");
			this.RepeatInterval = jsonData.getInt("RepeatInterval");
			this.WeekSwitch = jsonData.getInt("WeekSwitch");
			
			// get throws when the key is absent, so only an explicit JSON null reaches the
			// all-days default.
			Object repeatCycle = jsonData.get("RepeatCycle");
            if(repeatCycle == null || repeatCycle == JSONObject.NULL)
            {
            	this.RepeatCycle = 0x7F;
            }
            else
            {
            	JSONArray cycleData = jsonData.getJSONArray("RepeatCycle");
                // Example: [1, 3, 7] gives 0x01 | 0x04 | 0x40 = 0x45; values outside 1 to 7 add no
                // bit.
                this.RepeatCycle = 0x0;
                for(int i = 0 ; i < cycleData.length(); ++i)
                {
                    int value = cycleData.getInt(i);
                    switch (value)
                    {
                        case 1:
                            this.RepeatCycle |= 0x01;//星期一开始是低位
                            break;
                        case 2:
                            this.RepeatCycle |= 0x02; //星期二
                            break;
                        case 3:
                            this.RepeatCycle |= 0x04;
                            break;
                        case 4:
                            this.RepeatCycle |= 0x08;
                            break;
                        case 5:
                            this.RepeatCycle |= 0x10;
                            break;
                        case 6:
                            this.RepeatCycle |= 0x20;
                            break;
                        case 7:
                            this.RepeatCycle |= 0x40; //星期日结束是高位
                            break;
                    }
                }
            }
            
            Object repeatWeek = jsonData.get("RepeatWeekOfMonth");
            if(repeatWeek == null || repeatWeek == JSONObject.NULL)
            {
            	// A null array here turns off the month mode in StartPush.
            	this.RepeatWeekOfMonth = null;
            }
            else
            {
            	JSONArray weekData = jsonData.getJSONArray("RepeatWeekOfMonth");
                if(weekData != null && weekData.length()> 0)
                {
                	RepeatWeekOfMonth = new int[weekData.length()];
                    for(int i = 0 ; i < weekData.length(); ++i)
                    {
                        RepeatWeekOfMonth[i] = weekData.getInt(i);
                    }
                }
                else
                {
                	RepeatWeekOfMonth = null;
                }
            }
            
			this.PushMessage = jsonData.getString("PushMessage");
			this.ActivityName = jsonData.getString("ActivityName");

		}
        catch (JSONException ex)
        {
            Log.e(TAG, ex.getLocalizedMessage());
        }
			
	}
	
	public void StartPush()
	{
		if (WeekSwitch > 0)
        {
            // calendar stays at now for the comparison, while destDate is moved to each target
            // day.
            Calendar calendar = Calendar.getInstance();
            Calendar destDate = Calendar.getInstance();
            //WeekSwitch为2时, 从下周的今天开始
            if (WeekSwitch == 2)
            {
                destDate.add(Calendar.DAY_OF_MONTH, 7);
            }

            // Bit pos maps to a Calendar weekday: pos 0 to 5 become MONDAY (2) to SATURDAY (7) via
            // pos + 2, and pos 6 becomes SUNDAY (1).
            for (int pos = 0; pos < 7; pos++)
            {
                if ((RepeatCycle & (1 << pos)) > 0)
                {
                    int repeatDay = 1;
                    if (pos == 6)
                    {
                        repeatDay = 1;
                    }
                    else
                    {
                        repeatDay = pos + 2;
                    }

                    // destDate is reused across the loop, so each set changes the weekday within
                    // the week destDate already falls in.
                    destDate.set(Calendar.DAY_OF_WEEK, repeatDay);
                    destDate.set(Calendar.HOUR_OF_DAY, PushTime_Hour);
                    destDate.set(Calendar.MINUTE, PushTime_Minute);
                    destDate.set(Calendar.SECOND, 0);

                    // Only days strictly after now get an alarm; days already past in that week
                    // are skipped, not moved to the next week.
                    if (destDate.compareTo(calendar) > 0)  //未来的时间开始
                    {
                        // Example: name "daily", WeekSwitch 2 and Tuesday (3) give "daily23".
                        String n = name + WeekSwitch + repeatDay;
                        if (NativePushManager.newAlarm(n, ActivityName, PushMessage, ""))
                        {
                            NativePushManager.setAlarmTime(n, PushTime_Hour, PushTime_Minute);
                            // Calendar.MONTH is passed as is, so it is zero-based (January is 0).
                            NativePushManager.setOnce(n, destDate.get(Calendar.YEAR), destDate.get(Calendar.MONTH), destDate.get(Calendar.DATE));
                            if (!NativePushManager.startAlarm(n))
                            {
                            	Log.e(TAG, "nativePushSample Start newAlarm err");
                            }
                        }
                    }
                }
            }
        }
        else if (RepeatWeekOfMonth != null && RepeatWeekOfMonth.length > 0)//每月的第几个周几
        {
            // Every week number is paired with every selected weekday; [1, 3] with mask 0x05 gives
            // four alarms.
            for (int j = 0; j < RepeatWeekOfMonth.length; j++)
            {
                int weekOfMonth = RepeatWeekOfMonth[j];
                if ((RepeatCycle & 0x01) > 0) //星期一
                {
                    StartMonthRepeatAlarm(weekOfMonth, Calendar.MONDAY);
                }
                if ((RepeatCycle & 0x02) > 0)
                {
                    StartMonthRepeatAlarm(weekOfMonth, Calendar.TUESDAY);
                }
                if ((RepeatCycle & 0x04) > 0)
                {
                    StartMonthRepeatAlarm(weekOfMonth, Calendar.WEDNESDAY);
                }
                if ((RepeatCycle & 0x08) > 0)
                {
                    StartMonthRepeatAlarm(weekOfMonth, Calendar.THURSDAY);
                }
                if ((RepeatCycle & 0x10) > 0)
                {
                    StartMonthRepeatAlarm(weekOfMonth, Calendar.FRIDAY);
                }
                if ((RepeatCycle & 0x20) > 0)
                {
                    StartMonthRepeatAlarm(weekOfMonth, Calendar.SATURDAY);
                }
                if ((RepeatCycle & 0x40) > 0) //星期日
                {
                    StartMonthRepeatAlarm(weekOfMonth, Calendar.SUNDAY);
                }
            }
        }
        else
        {
            //最后一种: 按周重复提醒, RepeatCount大于0时提醒多次
            if (RepeatCount > 0)
            {
                // Example: hour 20 and RepeatCount 3 give name0 at 20, name1 at 21 and name2 at
                // 22, each repeating on the RepeatCycle days.
                int hour = PushTime_Hour;
                for (int i = 0; i < RepeatCount; i++)
                {
                    String n = name + i;
                    if (NativePushManager.newAlarm(n, ActivityName, PushMessage, ""))
                    {
                        NativePushManager.setAlarmTime(n, hour, PushTime_Minute);
                        //设置重复
                        NativePushManager.setWeekRepeat(n, RepeatCycle);
                        // The hour goes up only after newAlarm succeeds, so a failed alarm does
                        // not use up an hour.
                        hour++;
                        if (!NativePushManager.startAlarm(n))
                        {
                            Log.e(TAG, "nativePushSample Start newAlarm err");
                        }
                    }
                    else
                    {
                        Log.e(TAG, "nativePushSample newAlarm err");
                    }
                }
            }
            else
            {
                // A RepeatCount of zero or less gives a single weekly alarm named just name.
                String n = name;
                if (NativePushManager.newAlarm(n, ActivityName, PushMessage, ""))
                {
                    NativePushManager.setAlarmTime(n, PushTime_Hour, PushTime_Minute);
                    NativePushManager.setWeekRepeat(n, RepeatCycle);
                    if (!NativePushManager.startAlarm(n))
                    {
                        Log.e(TAG, "nativePushSample Start newAlarm err");
                    }
                }
                else
                {
                    Log.e(TAG, "nativePushSample newAlarm err");
                }
            }
        }
	}
	
	private static final String TAG = "PushTag";
	
	public LocalPushData(String jsonStr)
	{
		ParseFromJson(jsonStr);
	}
	
    private void StartMonthRepeatAlarm(int week, int weekDay)
    {
        Calendar destDate = GetNthOfMonth(week, weekDay, PushTime_Hour, PushTime_Minute);
        // Example: week 2 and Calendar.FRIDAY (6) give name + "26".
        String n = name + week + weekDay;
        if (NativePushManager.newAlarm(n, ActivityName, PushMessage, ""))
        {
            NativePushManager.setAlarmTime(n, PushTime_Hour, PushTime_Minute);
            NativePushManager.setOnce(n, destDate.get(Calendar.YEAR), destDate.get(Calendar.MONTH), destDate.get(Calendar.DATE));
            if (!NativePushManager.startAlarm(n))
            {
                Log.e(TAG, "nativePushSample Start newAlarm err");
            }
        }

    }

    //week: 第几个周, weekday: 周几
    private Calendar GetNthOfMonth(int week, int weekDay, int hour, int minute)
    {
        //本月第week个周weekDay, 已过去则取下个月
        Calendar calendar = Calendar.getInstance();
        // The fields below resolve to the week-th weekDay of the current month.
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);

        calendar.set(Calendar.DAY_OF_WEEK, weekDay);
        calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        // This reads the clock again instead of reusing now; a target at or before it moves the
        // alarm to the following month.
        if (System.currentTimeMillis() > calendar.getTimeInMillis())
        {
            int mon = calendar.get(Calendar.MONTH);
            if (mon >= 12)
            {
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                calendar.set(Calendar.MONTH, 1);
                calendar.set(Calendar.DAY_OF_WEEK, weekDay);
                calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
            }
            else
            {
                // A lenient Calendar rolls a MONTH of 12 into January of the next year, for
                // example when this runs in December (11).
                calendar.set(Calendar.MONTH, mon + 1);
                calendar.set(Calendar.DAY_OF_WEEK, weekDay);
                calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
            }
        }
        return calendar;
    }
}
