/*
 * Extends a recommendation card so it can act on a single configured URL. handleUri parses that
 * URL and dispatches on its scheme to one of four targets: a store detail screen, a game-center
 * view intent, another installed app, or one of two game halls that are version-checked first. For
 * a hall, the installed host app's version code is compared with a configured minimum. When the
 * host is too old, is missing, or the check throws, the card opens DownloadPlugActivity instead.
 * That activity receives the URI, the action to fire afterwards and an APK URL.
 */
package com.xiaomi.mibox.gamecenter.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.tv.ui.metro.view.RecommendCardView;
import com.xiaomi.mibox.gamecenter.MainActivity;
import com.xiaomi.mibox.gamecenter.ui.plug.DownloadPlugActivity;
import com.xiaomi.mistatistic.sdk.c;

import unnamed.CacheCleanupPolicy;
import unnamed.LoadingViewFactory;

public class BaseCardView extends RecommendCardView {
	/**
	 * Only item type 5 reads the static card title and info from MainActivity, and only when the
	 * title is non-empty; other types do nothing beyond the super constructor.
	 */
	public BaseCardView(Context context, int itemViewType) {
		super(context, itemViewType);
		if (itemViewType == 5) {
			if (!TextUtils.isEmpty(MainActivity.cardTitle)) {
				a(MainActivity.cardTitle, MainActivity.cardInfo);
			}
		}
	}

	/**
	 * Nothing starts when the APK URL value is empty, so a failed version check then ends without
	 * any screen opening.
	 */
	private void launchLeboDownload(Uri uri) {
		if (!TextUtils.isEmpty(r.h.f.b)) {
			c.a("open_game", "lebo", "download_gameHall");
			Intent intent = new Intent(getContext(), DownloadPlugActivity.class);
			intent.putExtra("data", uri);
			intent.putExtra("action", "com.hpplay.lebogame");
			intent.putExtra("apkUrl", r.h.f.b);
			getContext().startActivity(intent);
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity context; the whole URI string
	 * is passed as the product id extra.
	 */
	private void openShopDetail(String productId) {
		Intent shopIntent = new Intent();
		shopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shopIntent.setAction("xiaomi.mitv.shop.action.DETAIL_ACTIVITY");
		shopIntent.putExtra("intent.shop.productid", productId);
		shopIntent.putExtra("intent.shop.sender", "com.xiaomi.mibox.gamecenter");
		getContext().startActivity(shopIntent);
	}

	private void openLeboGame(Uri uri) {
		String packageName = uri.getQueryParameter("gameId");
		c.a("open_game", "lebo", packageName);
		PackageManager pm = getContext().getPackageManager();
		// The hall receives a rebuilt URI of the form lebogame:<gameId> rather than the card's own
		// URI, both when launching and on the download fallback.
		Uri leboUri = Uri.parse("lebogame:" + packageName);
		try {
			int currentVersionCode = pm.getPackageInfo("com.hpplay.happyplay.aw",
					PackageManager.GET_ACTIVITIES).versionCode;
			String lowestVersion = r.h.f.c;
			// An empty minimum leaves the required code at 0, so any installed version passes;
			// e.g. a minimum of 120 with 110 installed takes the download path. The other hall
			// below repeats this check.
			int lowestVersionCode = 0;
			if (!TextUtils.isEmpty(lowestVersion))
				lowestVersionCode = Integer.parseInt(lowestVersion);
			if (lowestVersionCode > currentVersionCode) {
				launchLeboDownload(leboUri);
			} else {
				Intent intent = new Intent("com.hpplay.lebogame");
				intent.setData(leboUri);
				getContext().startActivity(intent);
			}
		} catch (Throwable t) {
			launchLeboDownload(leboUri);
		}
	}

	private void openJiajiaGame(String url) {
		// An empty game value opens the app with no target, and the value vip is mapped to the
		// VIPCard target.
		if (!TextUtils.isEmpty(url)) {
			if (TextUtils.equals(url, "vip")) {
				c.a("open_game", "jiajia", "VIPCard");
				CacheCleanupPolicy.openApp(getContext(),
						"com.jiajia.yundonghui.mitv", "VIPCard");
			} else {
				c.a("open_game", "jiajia", url);
				CacheCleanupPolicy.openApp(getContext(),
						"com.jiajia.yundonghui.mitv", url);
			}
		} else {
			c.a("open_game", "jiajia", "gameHall");
			CacheCleanupPolicy.openApp(getContext(), "com.jiajia.yundonghui.mitv", null);
		}

	}

	private void launchTencentDownload(Uri uri) {
		if (!TextUtils.isEmpty(r.h.f.b)) {
			c.a("open_game", "tencent", "download_gameHall");
			Intent intent = new Intent(getContext(), DownloadPlugActivity.class);
			intent.putExtra("data", uri);
			intent.putExtra("action", "com.tencent.tvgamehall.hall.gameingress.uri");
			intent.putExtra("apkUrl", r.h.f.b);
			getContext().startActivity(intent);
		}
	}

	private void openTencentGame(Uri uri) {
		String gamePackageName = uri.getQueryParameter("packagename");
		c.a("open_game", "tencent", gamePackageName);
		PackageManager pm = getContext().getPackageManager();
		try {
			int currentVersionCode = pm.getPackageInfo("com.tencent.tvgamehall",
					PackageManager.GET_ACTIVITIES).versionCode;
			String lowestVersion = r.h.f.c;
			int lowestVersionCode = 0;
			if (!TextUtils.isEmpty(lowestVersion))
				lowestVersionCode = Integer.parseInt(lowestVersion);
			if (lowestVersionCode > currentVersionCode) {
				// Unlike the other hall, this path passes the card's original URI through
				// unchanged.
				launchTencentDownload(uri);
			} else {
				Intent intent = new Intent("com.tencent.tvgamehall.hall.gameingress.uri");
				intent.setData(uri);
				getContext().startActivity(intent);
			}
		} catch (Throwable t) {
			launchTencentDownload(uri);
		}
		
	}
	
	/**
	 * A URL whose scheme is not one of the four checked below leads to no action.
	 */
	public void handleUri() {
		String action = Intent.ACTION_VIEW;
		String url = r.h.f.e;
		String category = r.i;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if ("mitv".equals(scheme)) {
			openShopDetail(uri.toString());
		} else if ("migamecenter".equals(scheme)) {
			// A URI whose host is this package goes to the game-parameter launcher and skips the
			// view intent entirely.
			if ("com.jiajia.yundonghui.mitv".equals(uri.getHost())) {
				openJiajiaGame(uri.getQueryParameter("game"));
				return;
			}
			if (!TextUtils.isEmpty(url)) {
				String needFeizhi = uri.getQueryParameter("feizhi");
				// With feizhi=1, an installed package is launched directly and the method returns.
				// If the lookup throws, the trace is printed and control falls through to the view
				// intent.
				if ("1".equals(needFeizhi)) {
					PackageManager pm = getContext().getApplicationContext().getPackageManager();
					try {
						PackageInfo pi = pm.getPackageInfo("com.game.flydigi.mitv", PackageManager.GET_ACTIVITIES);
						if (pi != null) {
							LoadingViewFactory.launchApp(getContext(), "com.game.flydigi.mitv", BaseCardView.class.getSimpleName());
							return;
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				Intent intent = new Intent(action);
				intent.setData(Uri.parse(url));
				// The view intent carries the category value under the category_name extra.
				intent.putExtra("com.xiaomi.mibox.gamecenter.category_name", category);
				getContext().startActivity(intent);
			}
		} else if ("ingress".equals(scheme)) {
			openTencentGame(uri);
		} else if ("lebogame".equals(scheme)) {
			openLeboGame(uri);
		}
	}
}
