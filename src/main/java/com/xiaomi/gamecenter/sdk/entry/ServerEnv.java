/*
 * Server environment choice; ONLINE is the single value defined here.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum ServerEnv {
    ONLINE
}
