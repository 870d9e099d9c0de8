/*
 * Sends the banner request on a background thread through one lazily created shared instance.
 * fetch sets the fetching flag and starts BannerFetchTask on the thread-pool executor. The task
 * builds a signed, encrypted request with the last stored stamp time and a portal id. It hands a
 * response whose errCode is 200 to PortalBanners.parseBanners, which stores the next stamp and the
 * banners. The task then clears the flag.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONObject;

public class BannerFetcher {
    static BannerFetcher instance;
    public boolean fetching;

    private BannerFetcher() {
    }

    public void fetch(final Context context) {
        // A call while the flag is set starts nothing; the flag is cleared at the end of
        // doInBackground.
        if (!fetching) {
            fetching = true;
            new BannerFetchTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static BannerFetcher getInstance() {
        if (instance == null) {
            instance = new BannerFetcher();
        }
        return instance;
    }

    class BannerFetchTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public BannerFetchTask(final Context context) {
            // Only the application context is kept, so the task does not hold on to the caller's
            // Context while it runs.
            this.context = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // -1 means no stamp has been stored yet; PortalBanners.parseBanners writes this key
            // from the response's lastTime.
            final long lastTime = PreferenceManager.getDefaultSharedPreferences(this.context).getLong("lastTime_0", -1L);
            final ApiRequest bannerRequest = new ApiRequest(ApiUrls.PORTAL_BANNERS);
            bannerRequest.setSigned(true);
            bannerRequest.setEncrypted(true);
            if (lastTime > -1L) {
                bannerRequest.addParam("stampTime", String.valueOf(lastTime));
            }
            // Operator id one sends portal 2; operator id zero and every other case send portal 1.
            if (OperatorUtils.isOperatorIdOne()) {
                bannerRequest.addParam("portalId", "2");
            } else if (OperatorUtils.isOperatorIdZero()) {
                bannerRequest.addParam("portalId", "1");
            } else {
                bannerRequest.addParam("portalId", "1");
            }
            final ApiRequest.ResponseStatus status = bannerRequest.execute();
            if (status == ApiRequest.ResponseStatus.OK) {
                JSONObject object = bannerRequest.getResult();
                // A missing errCode reads as 0, which is not 200, so the response is then not
                // parsed.
                int errCode = object.optInt("errCode", 0);
                if (200 == errCode) {
                    PortalBanners.parseBanners(object);
                }
            }
            fetching = false;
            return null;
        }
    }
}
