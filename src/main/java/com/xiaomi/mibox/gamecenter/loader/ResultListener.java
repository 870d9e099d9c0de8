/*
 * Callbacks reporting load start, finish and status changes, each with whether data exists.
 */
package com.xiaomi.mibox.gamecenter.loader;

public interface ResultListener {
	void onStatusChanged(boolean hasData, boolean loading);

	void onLoadStarted(boolean hasData);

	void onLoadFinished(boolean hasData, boolean pending);
}
