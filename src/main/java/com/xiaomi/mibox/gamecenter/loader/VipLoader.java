/*
 * Fetches the VIP level and time for one uid from a signed API, and accepts the answer only if its
 * signature matches. The request sign is an MD5 of uid plus a fixed salt, computed once in the
 * constructor. The response must report success and carry a sign equal to the MD5 of level, time
 * and the same salt.
 */
package com.xiaomi.mibox.gamecenter.loader;

import android.content.Context;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiUrls;
import unnamed.Md5Util;

public class VipLoader extends BaseLoader<VipLoader.VipInfo> {
	String uid;
	String sign;

	public final class VipInfo {
		public String vipLevel;
		public String vipTime;
	}

	public VipLoader(Context context, String uid) {
		super(context);
		this.uid = uid;
		this.sign = Md5Util.encode(this.uid
				+ "SIGN_SALT_PLACEHOLDER");
	}

	@Override
	protected JsonTask createJsonTask() {
		return new VipTask();
	}

	protected class VipTask extends JsonTask {
		@Override
		protected ApiRequest buildRequest() {
			ApiRequest apiRequest = new ApiRequest(ApiUrls.VIP_INFO);
			apiRequest.setSigned(true);
			apiRequest.addParam("xiaomiuid", uid);
			apiRequest.addParam("sign", sign);
			return apiRequest;
		}

		protected VipInfo parseVip(JSONObject result) {
			// Any result other than "success", including a missing one, yields null.
			String resultCode = result.optString("result");
			VipInfo vip = new VipInfo();
			if (!"success".equals(resultCode)) {
				vip = null;
			}

			else {
				vip.vipLevel = result.optString("VIPLevel");
				vip.vipTime = result.optString("VIPTime");
				// the response signature is read and compared with a locally computed one
				String checkSign = result.optString("sign");
				String localSign = Md5Util
						.encode(vip.vipLevel + vip.vipTime + "SIGN_SALT_PLACEHOLDER");
				// A null local digest rejects the response, and the comparison ignores letter
				// case.
				if (localSign == null || !localSign.equalsIgnoreCase(checkSign)) {
					vip = null;
				}
			}

			return vip;
		}

		@Override
		protected VipInfo parseResponse(JSONObject result) {
			return parseVip(result);
		}
	}

}
