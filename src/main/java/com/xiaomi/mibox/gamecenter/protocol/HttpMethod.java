/*
 * The two HTTP verbs a request subclass can return from getHttpMethod.
 */
package com.xiaomi.mibox.gamecenter.protocol;

enum HttpMethod {
    POST, GET
}
