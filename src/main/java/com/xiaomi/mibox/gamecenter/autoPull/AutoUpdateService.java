/*
 * Runs one auto-pull request per start. For the auto-pull action it creates an
 * AppUpdateServiceImpl and calls registerCallback(null), then stops itself whatever the intent
 * held.
 */
package com.xiaomi.mibox.gamecenter.autoPull;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.mibox.gamecenter.service.AppUpdateServiceImpl;

public class AutoUpdateService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int executeCode = super.onStartCommand(intent, flags, startId);
        // A null intent or action has nothing to dispatch, so the service stops at once and
        // returns the base class's start mode.
        if (null == intent) {
            this.stopSelf();
            return executeCode;
        }
        String action = intent.getAction();
        if (null == action) {
            this.stopSelf();
            return executeCode;
        }
        if (action.equals("action_mitv_gamecenter_auto_pull_data")) {
            try {
            	Log.e("GlobalService","定时任务");
                AppUpdateServiceImpl service = new AppUpdateServiceImpl(this.getApplicationContext());
                service.registerCallback(null);
            } catch (RemoteException err) {
                err.printStackTrace();
            }
        }
        this.stopSelf();
        return executeCode;
    }
}
