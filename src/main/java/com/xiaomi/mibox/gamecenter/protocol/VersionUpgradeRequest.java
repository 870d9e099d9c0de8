/*
 * Checks whether the client itself has a newer version, posting to the same upgrade URL as
 * ApkUpgradeRequest. Request and reply use the same pipeline: AES-encrypt then text-encode on the
 * way out, and the reverse on the way back. The body carries the common parameters plus a message
 * type and the upgrade method. A reply is accepted only when return is 0 and a vn object is
 * present. vn then becomes the Upgrade_Result returned by getUpgradeResult.
 */
package com.xiaomi.mibox.gamecenter.protocol;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import unnamed.AesCrypto;
import unnamed.ApiRequest;
import unnamed.ApiUrls;
import unnamed.TextCodec;
import com.xiaomi.mibox.gamecenter.log.GameLog;

public class VersionUpgradeRequest extends BaseRequest<Upgrade_Result> {
    private int upgradeMethod;

    VersionUpgradeRequest(Context context, int upgradeMethod) {
        super(context);
        this.upgradeMethod = upgradeMethod;
    }

    /**
     * The status starts as OK and is replaced only on failure. A nonzero return or a missing vn
     * gives RESULT_ERROR with result untouched. Any exception while decoding, decrypting or
     * reading the JSON is printed and gives UNKNOWN_ERROR.
     */
    @Override
    ApiRequest.ResponseStatus parseResponse(byte[] data) {
        ApiRequest.ResponseStatus ret = ApiRequest.ResponseStatus.OK;
        try {
            byte[] buf = TextCodec.decode(new String(data, "UTF-8"));
            byte[] decryptedBuf = AesCrypto.decryptAes(buf, "YOUR_ENCRYPTION_KEY");
            JSONObject jObject = new JSONObject(new String(decryptedBuf, "UTF-8"));

            int result = jObject.getInt("return");
            if (result != 0) {
                ret = ApiRequest.ResponseStatus.RESULT_ERROR;
                return ret;
            }

            // Checking has first turns a reply without vn into RESULT_ERROR, rather than the
            // exception getJSONObject would raise.
            if (!jObject.has("vn")) {
                ret = ApiRequest.ResponseStatus.RESULT_ERROR;
                return ret;
            }
            JSONObject vnObject = jObject.getJSONObject("vn");
            this.result = new Upgrade_Result(vnObject);

        } catch (Exception e) {
            e.printStackTrace();
            return ApiRequest.ResponseStatus.UNKNOWN_ERROR;
        }

        return ret;
    }

    @Override
    String buildRequestBody() {
        String str = null;
        try {
            addCommonParams();

            params.put("msgType", "WlClientVersionUpdateService");
            // Concatenating with an empty string sends the number as decimal text, for example 2
            // becomes "2".
            params.put("upgradeMethod", upgradeMethod + "");
            str = TextCodec.encode(AesCrypto.encryptAes(buildParams().toString(), "YOUR_ENCRYPTION_KEY"));
        } catch (Exception e) {
            // After logging, str is still null, so null is returned as the body.
            GameLog.error("", "", e);
        }

        return str;
    }

    @Override
    URL getUrl() {
        URL url = null;
        try {
            url = new URL(ApiUrls.VERSION_UPGRADE_URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    public Upgrade_Result getUpgradeResult() {
        return result;
    }
}
