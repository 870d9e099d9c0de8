/*
 * Registers the device with the server on a background thread. It builds a JSON of device, build
 * and locale fields, posts it to the register endpoint, and keeps a returned uid in
 * DiskBackedCache under "UUID". Registration stops early when the JSON cannot be built or when
 * CacheCleanupPolicy reports a forced clear for the cached UUID. The task produces no result.
 */
package com.xiaomi.mibox.gamecenter.io.protocol;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.xiaomi.mibox.gamecenter.data.DiskBackedCache;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiUrls;
import unnamed.AppConstants;
import unnamed.CacheCleanupPolicy;
import unnamed.DeviceInfo;

public class RegisterDeviceTask extends AsyncTask<Void, Void, Void>
{
	@Override
	protected Void doInBackground(Void... params)
	{
		return registerDevice(params);
	}

	/**
	 * 构造设备注册时上传到服务端的基本信息
	 *
	 * @return 设备信息 json，构造失败时为 null
	 */
    public static final JSONObject buildRegisterJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("msgType", "register");
            object.put("imei", AppConstants.IMEI);
            object.put("bid", ApiUrls.BID);
            object.put("cid", "2050000");
            object.put("vn", AppConstants.VERSION_NAME);
            object.put("versionCode", AppConstants.versionCode);
            object.put("ua", DeviceInfo.getDeviceInfo());
            object.put("platform", "android");
            object.put("clientId", AppConstants.CLIENT_ID);
            object.put("macWifi", AppConstants.MAC_WIFI);
            object.put("device", AppConstants.DEVICE);

            // Language and country come from the default locale at build time, for example "zh"
            // and "CN"; either may be an empty string.
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            object.put("la", language);
            object.put("co", country);
        } catch (JSONException e) {
            // Any failed put discards the whole object, so a partial payload is never sent.
            object = null;
        }

        return object;
    }

    protected Void registerDevice(Void... params) {
        JSONObject jsonObject = buildRegisterJson();
        if(null == jsonObject)
            return null;

        // Null when no uid has been stored yet; it goes to isForceClear unchanged.
        String userId = DiskBackedCache.getInstance().get("UUID");
        boolean isforceClear = CacheCleanupPolicy.isForceClear(userId);


        if(isforceClear){
            return null;
        }

        ApiRequest req = new ApiRequest(ApiUrls.REGISTER);

        // 发送注册信息
        String response = req.postJson(jsonObject, null);

        // 返回结果中带有 uid 时保存下来
        if(!TextUtils.isEmpty(response)){
            String result = ApiRequest.decodeResponse(response);
            if(!TextUtils.isEmpty(result)) {
                try {
                    JSONObject resultJson = new JSONObject(result);

                    // getInt throws when errCode is absent, which the catch below handles; only
                    // errCode 200 with a non-empty uid updates the cache.
                    if (200 == resultJson.getInt("errCode")) {
                        if (resultJson.has("uid")) {
                            String uid = resultJson.getString("uid");
                            if (!TextUtils.isEmpty(uid)) {
                                DiskBackedCache.getInstance().put("UUID", uid);
                                DiskBackedCache.getInstance().flush();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; the cached UUID stays as it was.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
