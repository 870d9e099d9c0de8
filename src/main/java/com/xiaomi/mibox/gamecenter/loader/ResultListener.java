package com.xiaomi.mibox.gamecenter.loader;

public interface ResultListener {
	void onStatusChanged(boolean isSuccess, boolean fromCache);

	void onResult(boolean isEmpty);

	void onResultFlags(boolean isLast, boolean isEmpty);
}
