/*
 * Lets clients receive notifyResult by subclassing the callback binder stub.
 */
package com.xiaomi.mibox.gamecenter.service;

public abstract class GameUpdateClientListener extends IAppUpdateServiceCallbackResult.Stub {
}
