/*
 * Static logging front end that passes messages to every registered Logger; one AndroidLogger is
 * added in the static block. printLog is synchronized and filters by level, where lower numbers
 * are more severe. A message passes when its level is at most the configured level, which is
 * LOG_DEBUG. So error, info and debug pass and warn is dropped. Only the error overloads are
 * public.
 */
package com.xiaomi.mibox.gamecenter.log;

import java.util.ArrayList;

public final class GameLog {

    private static final String LOG_TAG = "GameCenter";

    private static final byte LOG_INFO = 1;

    private static final byte LOG_ERR = 0;

    private static final byte LOG_DEBUG = 2;

    private static final byte LOG_WARN = 3;

    private static byte level = LOG_DEBUG;

    private static ArrayList<Logger> loggers = new ArrayList<Logger>(1);
    static {
        loggers.add(new AndroidLogger());
    }

    private static synchronized void printLog(byte msgLevel, String tag,
            String msg, Throwable t) {
        try {
            // A level of -1 turns all output off; exceptions thrown by a logger are printed rather
            // than passed to the caller.
            if (level != -1 && msgLevel <= level) {
                for (Logger logger : loggers) {
                    switch (msgLevel) {
                        case LOG_ERR:
                            logger.error(tag, msg, t);
                            break;
                        case LOG_DEBUG:
                            logger.debug(tag, msg);
                            break;
                        case LOG_INFO:
                            logger.info(tag, msg);
                            break;
                        case LOG_WARN:
                            logger.warn(tag, msg);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void error(String str) {
        // A null message is replaced with "null", and in the tagged overloads below a null tag
        // falls back to LOG_TAG.
        printLog(LOG_ERR, LOG_TAG, str == null ? "null" : str, null);
    }

    public static void error(String tag, String str) {
        printLog(LOG_ERR, tag == null ? LOG_TAG : tag, str == null ? "null"
                : str, null);
    }

    public static void error(String tag, String str, Throwable e) {
        printLog(LOG_ERR, tag == null ? LOG_TAG : tag, str == null ? "null"
                : str, e);
    }
}
