/*
 * Theme kind choice; custom is the only value this enum defines.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum ThemeType {
    custom
}
