/*
 * Handles the auto-pull alarm broadcast and, on Tuesdays only, starts AutoUpdateService two
 * seconds later through AppHandler. A run is skipped when the time stored under lastTime_0 falls
 * on today at 17:00 or later. A missing value (-1), an earlier hour today or any other day lets it
 * proceed.
 */
package com.xiaomi.mibox.gamecenter.autoPull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.xiaomi.mibox.gamecenter.AppHandler;
import com.xiaomi.mibox.gamecenter.MiboxGamecenterApplication;

import java.util.Calendar;

public class AutoUpdateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		if (null != intent && "action_mitv_gamecenter_auto_pull_data".equals(intent.getAction())) {
			final Calendar calendar = Calendar.getInstance();
			if(Calendar.TUESDAY != calendar.get(Calendar.DAY_OF_WEEK)){
				Log.e("GlobalReceiver", "非周二");
				return;
			}
			// Today's date is read before calendar is reused below for the stored time, because
			// setTimeInMillis overwrites it.
			int thisYear = calendar.get(Calendar.YEAR);
			int thisMonth = calendar.get(Calendar.MONTH);
			int thisDay = calendar.get(Calendar.DAY_OF_MONTH);
			long lastTime = PreferenceManager.getDefaultSharedPreferences(MiboxGamecenterApplication.getInstance()).getLong("lastTime_0", -1);
			if(-1 != lastTime){
				calendar.setTimeInMillis(lastTime);
				int lastYear = calendar.get(Calendar.YEAR);
				int lastMonth = calendar.get(Calendar.MONTH);
				int lastDay = calendar.get(Calendar.DAY_OF_MONTH);
				// Only the same calendar day counts. For example, a stored time of today 17:20
				// returns here, while today 09:00 or any earlier day falls through to starting the
				// service.
				if(lastYear == thisYear && lastMonth == thisMonth && lastDay == thisDay){
					int lastHour = calendar.get(Calendar.HOUR_OF_DAY);
					if(lastHour >= 17){
						Log.e("GlobalReceiver", "after 17:00");
						return;
					}
				}else{
					Log.e("GlobalReceiver", "不是当天的");
				}
			}
			 // 延时两秒后启动更新服务
	        AppHandler.getInstance().postDelayed(new Runnable(){
	            public void run() {
	                // context comes from onReceive; when it is null, the application instance is
	                // used to build and start the same service intent.
	                if (null == context) {
	                    Intent serviceIntent = new Intent(MiboxGamecenterApplication.getInstance(),
	                            AutoUpdateService.class);
	                    serviceIntent.setAction("action_mitv_gamecenter_auto_pull_data");
	                    MiboxGamecenterApplication.getInstance().startService(serviceIntent);
	                } else {
	                    Intent serviceIntent = new Intent(context.getApplicationContext(), AutoUpdateService.class);
	                    serviceIntent.setAction("action_mitv_gamecenter_auto_pull_data");
	                    context.startService(serviceIntent);
	                }
	            }
	        }, 2000);
		}
	}
}
