/*
 * Reads the stored banners back through the exported dbcache content provider, keeping only rows
 * with a non-empty image blob, and compares them after each path that fetches them. Waiting is
 * done by polling that provider while running main-looper tasks, so every test depends on
 * StandInServer being started in setUp. The preference lastTime_0 holds the stamp of the last
 * banner reply, and the tests check that it is taken from the reply. The alarm test shifts the
 * default time zone so that the current time falls on a chosen weekday, and restores it
 * afterwards.
 */
package com.xiaomi.mibox.gamecenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.xiaomi.mibox.gamecenter.autoPull.AutoUpdateService;
import com.xiaomi.mibox.gamecenter.db.DbUris;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import unnamed.PortalBanners;
import unnamed.StandInServer;

/**
 * The banner fetch as the launcher starts it through the bound service, as the daily alarm starts
 * it, and after a locale change, against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientUpdateServiceTest {
    /**
     * Interface token that must open every transaction parcel; used as an intent action, it also
     * has to resolve to ClientUpdateService.
     */
    private static final String DESCRIPTOR = "com.xiaomi.mibox.gamecenter.service.IAppUpdateService";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    /**
     * Titles and intents of the stored banners that carry an image, read as the launcher reads them:
     * from the exported cache provider, by its uri.
     */
    private List<String> storedBanners() {
        // Exported matters because the rows are read the way another app would read them.
        assertTrue(app.getPackageManager().resolveContentProvider("com.xiaomi.mibox.gamecenter.dbcache", 0).exported);
        List<String> banners = new ArrayList<String>();
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.xiaomi.mibox.gamecenter.dbcache/banners"), null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getBlob(cursor.getColumnIndex("image")).length > 0) {
                    banners.add(cursor.getString(cursor.getColumnIndex("title")) + " " + cursor.getString(cursor.getColumnIndex("intent")));
                }
            }
        }
        return banners;
    }

    private long bannerStamp() {
        // Returns -1 when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(app).getLong("lastTime_0", -1);
    }

    private void waitForBanners(int count) throws InterruptedException {
        // Up to 300 rounds of about 10 ms, querying the provider again each round; the loop stops
        // once the count equals the target, and the assertion reads it once more.
        for (int i = 0; i < 300 && storedBanners().size() != count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, storedBanners().size());
    }

    @Test
    public void aBoundClientsRegistrationStoresTheBanners() throws Exception {
        Intent bind = new Intent(DESCRIPTOR).setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(bind, 0);
        assertEquals(ClientUpdateService.class.getName(), service.serviceInfo.name);
        // onBind is called on the built service directly, so the binder is the service's local
        // object and transact runs on this thread.
        IBinder binder = Robolectric.buildService(ClientUpdateService.class, bind).create().get().onBind(bind);

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        // A null callback binder; the registration still starts the fetch, as the wait below
        // shows.
        data.writeStrongBinder(null);
        binder.transact(IAppUpdateService.TRANSACTION_registerCallback, data, reply, 0);
        // Rethrows any exception the service wrote into the reply, so a failed registration fails
        // the test here.
        reply.readException();

        // the banner whose image the stand-in lacks is left out
        waitForBanners(2);
        assertEquals("Starfall is out " + new Intent(Intent.ACTION_VIEW, Uri.parse("migamecenter://category?cid=1")).toUri(0),
                storedBanners().get(0));
        assertEquals(1718000000000L, bannerStamp());
    }

    @Test
    public void aReplyWithoutABannerListKeepsItsStampAndStoresNoBanner() throws Exception {
        // Parsed directly with no fetch; a portalInfo without a banner list yields no banners.
        JSONObject reply = new JSONObject("{\"lastTime\":1718000000001,\"portalInfo\":{}}");

        assertTrue(PortalBanners.parseBanners(reply).isEmpty());
        // The reply's lastTime is still stored under lastTime_0 even though no banner was parsed.
        assertEquals(1718000000001L, bannerStamp());
    }

    /** Fires the alarm the Application set, with the clock on the given day of the week. */
    private Intent fireAlarmOn(int dayOfWeek) throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Days forward from today's UTC weekday to the wanted one, 0 to 6; from a Saturday (7)
            // to a Tuesday (3), (3 - 7 + 7) % 7 = 3.
            int shift = (dayOfWeek - day.get(Calendar.DAY_OF_WEEK) + 7) % 7;
            // a zone that far ahead of UTC puts "now" on that day, at the same time of day
            TimeZone.setDefault(new SimpleTimeZone(shift * 24 * 3600 * 1000, "AlarmDay"));
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // Sends the earliest scheduled alarm's PendingIntent, then advances the main looper
            // two seconds so that work posted with a delay up to then also runs.
            alarms.peekNextScheduledAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        } finally {
            // Restored in finally so that a failing send cannot leave the shifted zone in place
            // for later tests.
            TimeZone.setDefault(zone);
        }
        // Read after the zone is restored; null means this firing started no service.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void theDailyAlarmFetchesOnTuesdaysOnly() throws Exception {
        // The Monday firing must start no service at all.
        assertNull(fireAlarmOn(Calendar.MONDAY));

        Intent pull = fireAlarmOn(Calendar.TUESDAY);
        assertEquals(new ComponentName(app, AutoUpdateService.class), pull.getComponent());
        // Robolectric only records the started service intent, so the test builds the service from
        // that intent and delivers the start command itself.
        Robolectric.buildService(AutoUpdateService.class, pull).create().startCommand(0, 1);
        waitForBanners(2);
    }

    @Test
    public void aLocaleChangeFetchesEveryBannerAgain() throws Exception {
        // Started directly with its auto-pull action so that two banners and a stamp are stored
        // first.
        Robolectric.buildService(AutoUpdateService.class, new Intent("action_mitv_gamecenter_auto_pull_data"))
                .create().startCommand(0, 1);
        waitForBanners(2);
        // Empties the banner table so that the wait below can only pass on banners stored again
        // after the locale change.
        app.getContentResolver().delete(DbUris.BannersTable.uri, null, null);

        Intent locale = new Intent(Intent.ACTION_LOCALE_CHANGED);
        // Each receiver declared for the locale action gets its own copy of the broadcast,
        // addressed explicitly to its class.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(locale, 0)) {
            app.sendBroadcast(new Intent(locale).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
        }
        // with the stamp cleared the stand-in sends every banner again
        waitForBanners(2);
        // A positive stamp shows that the refetch stored a new one.
        assertTrue(bannerStamp() > 0);
    }
}
