/*
 * Orientation a caller picks: horizontal or vertical, the only two values.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum Orientation {
    horizontal, vertical
}
