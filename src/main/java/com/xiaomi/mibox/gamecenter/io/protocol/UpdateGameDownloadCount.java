/*
 * Tells the server that a game was downloaded, using a signed and encrypted request that carries
 * the game id and a "tt" flag. The flag is "2" when the game's package counts as installed and "1"
 * otherwise. The request runs in doInBackground, and its status goes through onPostExecute to
 * deliverResult, which here only calls the base AsyncTask.onPostExecute.
 */
package com.xiaomi.mibox.gamecenter.io.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.xiaomi.mibox.gamecenter.data.LocalAppManager;
import com.xiaomi.mibox.gamecenter.model.GameInfo;

import unnamed.ApiRequest;
import unnamed.ApiUrls;

public class UpdateGameDownloadCount extends AsyncTask<String, Void, ApiRequest.ResponseStatus> {

	private Context context;

	public UpdateGameDownloadCount(Context context) {
		this.context = context;
	}

	@Override
	protected void onPostExecute(ApiRequest.ResponseStatus response) {
		deliverResult(response);
	}

	protected void deliverResult(ApiRequest.ResponseStatus response) {
		super.onPostExecute(response);
	}

	@Override
	protected ApiRequest.ResponseStatus doInBackground(String... params) {
		return sendCountRequest(params);
	}

	protected ApiRequest.ResponseStatus sendCountRequest(String... params) {
		// The game id must be the first argument; calling execute with no arguments throws here.
		String gameId = params[0];
		ApiRequest request = new ApiRequest(ApiUrls.UPDATE_DOWNLOAD_COUNT);
		request.setSigned(true);
		request.setEncrypted(true);
		request.addParam("gameId", gameId);
        GameInfo info = GameInfo.load(context,gameId);
        if(info != null && !TextUtils.isEmpty(info.getPackageName())){
            // Once LocalAppManager has scanned, its installed check decides without comparing
            // versions. Before that, PackageManager is asked, and the installed versionCode must
            // be at least the game's: installed 12 against game 13 gives "1".
            if(LocalAppManager.getInstance().isScanned()) {
                if (LocalAppManager.getInstance().isInstalled(info.getPackageName())) {
                    request.addParam("tt", "2");
                } else {
                    request.addParam("tt", "1");
                }
            }else {
                try {
                    PackageInfo packageinfo = context.getApplicationContext().getPackageManager()
                            .getPackageInfo(info.getPackageName(), 0);
                    if (packageinfo != null && packageinfo.versionCode >= info.versionCode) {
                        request.addParam("tt", "2");
                    } else {
                        request.addParam("tt", "1");
                    }
                } catch (Throwable t) {
                    // A package that is not installed throws NameNotFoundException, which lands
                    // here and is counted as "1".
                    t.printStackTrace();
                    request.addParam("tt", "1");
                }
            }
        }else {
            // Without game info or a package name, the download is reported as "1".
            request.addParam("tt", "1");
        }
		return request.execute();
	}
}
