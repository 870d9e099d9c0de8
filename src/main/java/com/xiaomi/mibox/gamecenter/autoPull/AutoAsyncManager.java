/*
 * Schedules a daily wake-up alarm that broadcasts the auto-pull action to AutoUpdateReceiver at a
 * random time between 17:00 and 18:29. scheduleAutoPull picks the hour and minute, nextTriggerTime
 * turns them into the next future occurrence, and createPendingIntent builds the broadcast that
 * the alarm fires.
 */
package com.xiaomi.mibox.gamecenter.autoPull;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AutoAsyncManager{
	private Context context;

	public AutoAsyncManager(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Returns today at hour:minute:00.000 if that moment is still ahead, otherwise a later day.
	 * For example, at 19:05 with 17:40 it yields tomorrow at 17:40, and at 10:00 it yields today
	 * at 17:40.
	 */
	private Calendar nextTriggerTime(int hour, int minute, int extraDays) {
		// 获取当前时间
		Calendar calendar = Calendar.getInstance();
		// 如果当前时间已经超过了需要的触发时间，则将天数加1，表示要到下一天才触发
		if (calendar.get(Calendar.HOUR_OF_DAY) > hour
				|| (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) >= minute)) {
			// Adds extraDays + 1 days; scheduleAutoPull always passes 0, so this moves the trigger
			// one day ahead.
			calendar.add(Calendar.DAY_OF_MONTH, extraDays + 1);
		}
		// 设置触发时间
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	private PendingIntent createPendingIntent() {
		Intent intent = new Intent();
		intent.setAction("action_mitv_gamecenter_auto_pull_data");
		intent.setClass(context.getApplicationContext(), AutoUpdateReceiver.class);
		// Request code 0 with a fixed action and target makes every call return the same
		// PendingIntent, which lets the cancel call below remove an alarm set by an earlier call.
		return PendingIntent.getBroadcast(context, 0, intent, 0); 
	}

	public void scheduleAutoPull() {
		Random random = new Random(System.currentTimeMillis());
		//17-18点间等概率触发
		int h = Math.abs(random.nextInt())%2 + 17;
		int min = 0;
		if(18 == h){
			//如果等于18点，则分钟范围为[0-30)
			min = Math.abs(random.nextInt())%30;
		}else{
			//其他时间分钟范围为[0-60)
			min = Math.abs(random.nextInt())%60;
		}
		Log.e("AutoAsyncManager","wake up at:"+h+":"+min);
		// 设置定时
		Calendar calendar = nextTriggerTime(h, min, 0);

		PendingIntent sender = createPendingIntent();
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
	}
	
}
