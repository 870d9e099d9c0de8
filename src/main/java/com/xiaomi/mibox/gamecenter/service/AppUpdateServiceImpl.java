/*
 * Serves the binder side of IAppUpdateService. Each registerCallback call asks BannerFetcher to
 * fetch using the application context. The first call also registers a receiver for connectivity
 * broadcasts, and that receiver fetches again whenever CacheCleanupPolicy.isNetworkAvailable
 * reports true. registerCount and connectivityReceiver are shared between the synchronized
 * registerCallback and the unregister task.
 */
package com.xiaomi.mibox.gamecenter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import unnamed.BannerFetcher;
import unnamed.CacheCleanupPolicy;

public class AppUpdateServiceImpl extends IAppUpdateService.Stub {
    private Context context;
    private ConnectivityReceiver connectivityReceiver;
    private int registerCount = 0;

    public AppUpdateServiceImpl(Context context){
        // Keeps the application context rather than the caller's, so the receiver registered later
        // is tied to the process instead of to a component that may be destroyed.
        this.context = context.getApplicationContext();
    }
    
    private void registerReceiver(){
        if (context != null) {
            // The count is raised only when a receiver is actually registered. Later
            // registerCallback calls then see a nonzero count and skip a second registration.
            registerCount++;
            Log.e("AppUpdateServiceImpl", "注册网络监听器");
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, intentFilter);
        }
    }
    
    /**
     * When run, removes the current receiver. The catch covers unregisterReceiver throwing, for
     * example IllegalArgumentException when the receiver was never registered or was already
     * removed.
     */
    private Runnable unregisterTask = new Runnable() {
        @Override
        public void run() {
            if (context != null) {
                Log.e("AppUpdateServiceImpl", "注销网络监听器");
                try {
                    context.unregisterReceiver(connectivityReceiver);
                    connectivityReceiver = null;//干掉引用，确保完全没用的时候可以被GC掉
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    @Override
    public synchronized void registerCallback(IAppUpdateServiceCallbackResult result) throws RemoteException {
        if(registerCount == 0){
            registerReceiver();
        }
        //每次请求都直接调一下Banner更新的接口
        BannerFetcher.getInstance().fetch(context);
    }
    
    private class ConnectivityReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and any action other than the connectivity change the filter
            // was built for.
            if (intent != null && TextUtils.equals(intent.getAction(),
                    ConnectivityManager.CONNECTIVITY_ACTION)){
                if (CacheCleanupPolicy.isNetworkAvailable(context)) {
                    BannerFetcher.getInstance().fetch(context);
                }
            }
        }
    }

}
