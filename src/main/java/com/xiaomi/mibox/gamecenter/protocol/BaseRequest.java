/*
 * Generic HTTP request: execute asks the subclass for body, URL and method, sends the body as
 * UTF-8 for POST, and hands the whole reply to parseResponse. A status other than 200 gives
 * SERVER_ERROR and any IOException gives NETWORK_ERROR. Subclasses can fill params, with
 * addCommonParams adding ApiRequest's shared entries, and turn them into a body with encodeParams
 * (form encoding) or buildParams (JSON).
 */
package com.xiaomi.mibox.gamecenter.protocol;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ApiRequest;

/**
 * A request whose subclass builds the whole body and reads the whole reply; a GET sends the body
 * as the query of getUrl().
 */
abstract class BaseRequest<T> {

    protected Context context;
    protected HashMap<String, String> params = new HashMap<String, String>();
    /**
     * For subclasses to fill while parsing; execute never reads or sets it.
     */
    protected T result;

    BaseRequest(Context context) {
        this.context = context;
    }

    abstract ApiRequest.ResponseStatus parseResponse(byte[] result);

    abstract String buildRequestBody();

    abstract URL getUrl();

    abstract HttpMethod getHttpMethod();

    protected void addCommonParams() {
        ApiRequest.addCommonParams(params);
    }

    protected JSONObject buildParams() {
        return new JSONObject(params);
    }

    protected String encodeParams() {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // Values pass through String.valueOf before encoding, so a null value is sent as
                // the text null; keys are not encoded, and the order follows HashMap iteration.
                builder.append(param.getKey()).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
        }
        return builder.toString();
    }

    public ApiRequest.ResponseStatus execute() {
        String body = buildRequestBody();
        try {
            URL url = getUrl();
            if (getHttpMethod() == HttpMethod.GET) {
                // The body follows a ?, so getUrl() must return a URL without a query of its own.
                url = new URL(url + "?" + body);
            }
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (getHttpMethod() == HttpMethod.POST) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(String.valueOf(body).getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200, 204 and redirects included, returns at once without
            // reading the reply.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ApiRequest.ResponseStatus.SERVER_ERROR;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // The whole reply is gathered in memory in 4096-byte chunks before it is parsed.
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                reply.write(buf, 0, len);
            }
            in.close();
            return parseResponse(reply.toByteArray());
        } catch (IOException e) {
            // Also covers a malformed URL from the GET concatenation, since MalformedURLException
            // is an IOException.
            return ApiRequest.ResponseStatus.NETWORK_ERROR;
        }
    }
}
