/*
 * Turns a banner response into stored banners. parseBanners records the response's lastTime as the
 * next request stamp and builds a Banner from each portalInfo.banner entry with the shared
 * cdnDomain. It downloads each image and keeps only banners whose bytes arrived. When at least one
 * banner remains, saveBanners replaces the whole banners table in one content provider batch. An
 * empty result leaves the stored table unchanged. The download callback fills banner.image, so the
 * check right after downloadImage sees bytes only if the callback ran before downloadImage
 * returned.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.xiaomi.mibox.gamecenter.MiboxGamecenterApplication;
import com.xiaomi.mibox.gamecenter.data.ImageFetcher;
import com.xiaomi.mibox.gamecenter.db.DbUris;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalBanners {
    public static ArrayList<Banner> parseBanners(final JSONObject response) {
        final Context appContext = MiboxGamecenterApplication.getInstance().getApplicationContext();
        final ArrayList<Banner> banners = new ArrayList<Banner>();
        final String cdnDomain = response.optString("cdnDomain");
        // optLong gives 0 when lastTime is missing, and that 0 is still stored, so the next
        // request sends stampTime 0 instead of leaving it out.
        long lastTime = response.optLong("lastTime");
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // The stamp is saved before any banner is read, so it changes even when no banner is kept.
        editor.putLong("lastTime_0", lastTime);
        // apply updates the preferences in memory at once and writes them to disk in the
        // background.
        editor.apply();
        final JSONObject portalInfo = response.optJSONObject("portalInfo");
        JSONArray bannerArray = null;
        if (portalInfo != null) {
            // optJSONArray returns null when "banner" is absent: then no banner is read.
            bannerArray = portalInfo.optJSONArray("banner");
            for (int i = 0; bannerArray != null && i < bannerArray.length(); ++i) {
                try {
                    // An entry that is not an object throws JSONException; only that entry is
                    // skipped and the loop goes on.
                    final JSONObject bannerJSON = bannerArray.getJSONObject(i);
                    final Banner banner = new Banner(bannerJSON);
                    banner.setCdnDomain(cdnDomain);
                    downloadImage(appContext, banner);
                    // 只保留图片下载成功的banner
                    if (banner.image != null && banner.image.length > 0) {
                        banners.add(banner);
                    }
                } catch (final JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // 判断数据是否合法
        if (banners.size() > 0) {
            saveBanners(appContext, banners);
        }
        return banners;
    }

    static void downloadImage(final Context appContext, final Banner banner) {
        // UrlBuilder.buildUrl combines the CDN domain, the literal "download" and the banner's url
        // into the download address.
        final String downloadUrl = UrlBuilder.buildUrl(banner.getCdnDomain(), "download", null, null, banner.getUrl());
        ImageFetcher.downloadToCache(appContext, downloadUrl, new BannerCallback() {
            @Override
            public void onFailed() {
                Log.e("GameCenterBanners", "this image download fialed");
            }

            @Override
            public void onDownloaded(final File data) {
                try {
                    if (data.exists()) {
                        final FileInputStream fis = new FileInputStream(data);
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The file is copied in 1024-byte chunks; a 2500-byte file takes reads of
                        // 1024, 1024 and 452 bytes before read returns -1.
                        byte[] buf = new byte[1024];
                        int numOfByte;
                        while ((numOfByte = fis.read(buf)) != -1) {
                            baos.write(buf, 0, numOfByte);
                        }
                        fis.close();
                        baos.close();
                        // image is set only after the whole file was read; a read error leaves it
                        // unchanged.
                        banner.image = baos.toByteArray();
                    } else {
                        Log.e("GameCenterBanners", "Image is not exists");
                    }
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public static void saveBanners(final Context context, final ArrayList<Banner> banners) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The delete comes first in the batch, so afterwards the table holds only the banners
        // inserted here.
        ops.add(ContentProviderOperation.newDelete(DbUris.BannersTable.uri).build());
        for (final Banner banner : banners) {
            // 判断数据是否合法
            if (banner.image != null && banner.image.length > 0) {
                final ContentProviderOperation.Builder insert = ContentProviderOperation.newInsert(DbUris.BannersTable.uri);
                insert.withValue("title", banner.getDescription());
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(banner.getAction()));
                // toUri(0) stores the VIEW intent, with the banner's action as its data, as a
                // string that can later be parsed back into an Intent.
                insert.withValue("intent", intent.toUri(0));
                insert.withValue("image", banner.image);
                ops.add(insert.build());
            }
        }
        try {
            // The delete and all inserts go to the dbcache authority in one applyBatch call; a
            // failure is only printed.
            context.getContentResolver().applyBatch("com.xiaomi.mibox.gamecenter.dbcache", ops);
        } catch (final RemoteException e) {
            e.printStackTrace();
        } catch (final OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * downloadImage gets its result through this interface: onDownloaded with the cached file, or
     * onFailed.
     */
    public interface BannerCallback {
        void onFailed();

        void onDownloaded(File file);
    }
}
