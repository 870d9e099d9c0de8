/*
 * Server mode choice; online, written lower case, is its one value.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum ServerMode {
    online
}
