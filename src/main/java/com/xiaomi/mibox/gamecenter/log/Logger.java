/*
 * The contract GameLog forwards to, with one method per level; only error receives a throwable.
 */
package com.xiaomi.mibox.gamecenter.log;

public interface Logger {
    void error(String tag, String msg, Throwable tr);

    void info(String tag, String msg);

    void debug(String tag, String msg);

    void warn(String tag, String msg);
}
