/*
 * Asks the upgrade server whether one app, named by an identifier and a version code, has a newer
 * APK. The constructor rejects empty arguments. buildRequestBody sends the common parameters plus
 * three request fields, AES-encrypted and then text-encoded, by POST. parseResponse reverses that
 * order and stores an UpgradeInfo in the inherited result, which getUpgradeInfo returns.
 */
package com.xiaomi.mibox.gamecenter.protocol;

import android.content.Context;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import unnamed.AesCrypto;
import unnamed.ApiRequest;
import unnamed.ApiUrls;
import unnamed.TextCodec;

public class ApkUpgradeRequest extends BaseRequest<UpgradeInfo> {

    private String sdkVersionCode = null;
    private String appIdentifier = null;

    /**
     * Both fields are set before the checks, but a null or empty argument makes the constructor
     * throw, so no caller gets a request built from one.
     */
    ApkUpgradeRequest(Context context, String appIdentifier, String sdkVerCode) throws Exception {
        super(context);
        this.sdkVersionCode = sdkVerCode;
        this.appIdentifier = appIdentifier;

        if (TextUtils.isEmpty(sdkVerCode)) {
            throw new Exception("Invalid Arguments sdkVerCode");
        }
        if (TextUtils.isEmpty(appIdentifier)) {
            throw new Exception("Invalid Arguments appIdentifer");
        }
    }

    /**
     * Decoding mirrors buildRequestBody in reverse: text-decode, AES-decrypt with the same key,
     * then parse UTF-8 JSON. An errCode other than 200 gives RESULT_ERROR and leaves result
     * untouched.
     */
    @Override
    ApiRequest.ResponseStatus parseResponse(byte[] result) {
        try {
            byte[] buf = TextCodec.decode(new String(result, "UTF-8"));
            byte[] decryptedBuf = AesCrypto.decryptAes(buf, "YOUR_ENCRYPTION_KEY");
            JSONObject jObject = new JSONObject(new String(decryptedBuf, "UTF-8"));

            int ret = jObject.getInt("errCode");
            if (ret != 200) {
                return ApiRequest.ResponseStatus.RESULT_ERROR;
            } else {
                // UpgradeInfo throws if isUpgrade is absent, so that case, like a missing errCode
                // or unreadable ciphertext, ends in UNKNOWN_ERROR.
                this.result = new UpgradeInfo(jObject);
                return ApiRequest.ResponseStatus.OK;
            }
        } catch (Exception e) {
            return ApiRequest.ResponseStatus.UNKNOWN_ERROR;
        }
    }

    @Override
    String buildRequestBody() {
        String str = null;

        // Any exception here is dropped, and null is returned as the body.
        try {
            addCommonParams();

            params.put("msgType", "installApk");
            params.put("upAppVc", sdkVersionCode);
            params.put("upApp", appIdentifier);
            str = TextCodec.encode(AesCrypto.encryptAes(buildParams().toString(), "YOUR_ENCRYPTION_KEY"));
        } catch (Exception e) {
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

    public UpgradeInfo getUpgradeInfo() {
        return result;
    }
}
