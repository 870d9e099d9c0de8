package com.xiaomi.mibox.gamecenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * AppHandler is to get or create the handler from application context for
 * any activity or service component.
 * 
 */
public class AppHandler extends Handler {
	private static AppHandler instance;
	private Context context;

    private AppHandler(Context context)
	{
		this.context = context;
	}

	public static AppHandler getInstance()
    {
		return instance;
	}

	public static void initialize(Context context)
	{
		instance = new AppHandler(context);
	}

	@Override
	public void handleMessage(Message msg) {
		if (context != null) {
			super.handleMessage(msg);
		}
	}

}
