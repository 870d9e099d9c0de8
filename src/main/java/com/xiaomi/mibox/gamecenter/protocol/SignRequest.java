/*
 * Gets a signature string for caller-supplied data from the sign endpoint. The data is URL-encoded
 * into the common parameter set and sent by GET through encodeParams, without the AES step the
 * upgrade requests use. The reply is read as plain UTF-8 JSON, and its sign field becomes the
 * result returned by getSign.
 */
package com.xiaomi.mibox.gamecenter.protocol;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiUrls;

final class SignRequest extends BaseRequest<String> {

    private String data;

    SignRequest(Context context, String data) {
        super(context);
        this.data = data;
    }

    /**
     * A missing sign field still yields OK with an empty-string result, because optString falls
     * back to an empty string. Only bytes that do not parse as a JSON object give RESULT_ERROR.
     */
    @Override
    ApiRequest.ResponseStatus parseResponse(byte[] result) {
        try {
            String retStr = new String(result, "UTF-8");
            JSONObject jObject = new JSONObject(retStr);
            this.result = jObject.optString("sign");
            return ApiRequest.ResponseStatus.OK;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ApiRequest.ResponseStatus.RESULT_ERROR;
    }

    @Override
    String buildRequestBody() {
        addCommonParams();

        // If URL-encoding throws, the data parameter is never put, and the rest of the parameters
        // are still encoded and returned.
        try {
            params.put("data", URLEncoder.encode(data, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encodeParams();
    }

    @Override
    URL getUrl() {
        URL url = null;
        try {
            url = new URL(ApiUrls.SIGN_URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    public String getSign() {
        return result;
    }
}
