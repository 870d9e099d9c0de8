/*
 * Returns a new AppUpdateServiceImpl from every onBind call, each holding its own registration
 * state.
 */
package com.xiaomi.mibox.gamecenter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ClientUpdateService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new AppUpdateServiceImpl(getApplicationContext());
    }
}
