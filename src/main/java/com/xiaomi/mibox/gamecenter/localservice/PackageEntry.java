/*
 * Translates system package added, replaced and removed broadcasts into the app's own package.add,
 * package.replace and package.remove broadcasts. Each carries the package name, uid and replacing
 * flag as extras. run reads these values from the incoming intent and picks one of three private
 * senders; each sender builds an intent and sends it through the stored context.
 */
package com.xiaomi.mibox.gamecenter.localservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PackageEntry extends IntentEntry {

    public PackageEntry(Intent intent, Context context) {
        super(intent, context);
    }

    /**
     * Package broadcasts carry the package in a "package:" URI, so the scheme-specific part is the
     * bare name; the method returns null when the intent has no data.
     */
    private String getPackageName(Intent intent) {
        Uri data = intent.getData();
        String pkg = null;
        if (data != null) {
            pkg = data.getSchemeSpecificPart();
        }
        return pkg;
    }

    private void sendPackageAdded(String pkg, int uid, boolean replacing) {
        Intent mIntent = new Intent("com.xiaomi.mibox.gamecenter.package.add");
        mIntent.putExtra("pkg", pkg);
        mIntent.putExtra("uid", uid);
        mIntent.putExtra(Intent.EXTRA_REPLACING, replacing);
        context.sendBroadcast(mIntent);
    }

    private void sendPackageRemoved(String pkg, int uid, boolean replacing) {
        Intent mIntent = new Intent("com.xiaomi.mibox.gamecenter.package.remove");
        mIntent.putExtra("pkg", pkg);
        mIntent.putExtra("uid", uid);
        mIntent.putExtra(Intent.EXTRA_REPLACING, replacing);
        context.sendBroadcast(mIntent);
    }

    private void sendPackageReplaced(String pkg, int uid, boolean replacing) {
        Intent mIntent = new Intent("com.xiaomi.mibox.gamecenter.package.replace");
        mIntent.putExtra("pkg", pkg);
        mIntent.putExtra("uid", uid);
        mIntent.putExtra(Intent.EXTRA_REPLACING, replacing);
        context.sendBroadcast(mIntent);
    }

    @Override
    public void run() {
        String action = intent.getAction();
        String pkg = getPackageName(intent);
        // The uid defaults to 0 and the replacing flag to false when these extras are absent.
        int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
        boolean replace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // An add that is part of an update is reported as a replace, keeping its true flag.
            if (replace) {
                sendPackageReplaced(pkg, uid, replace); // replace
            } else {
                sendPackageAdded(pkg, uid, replace);
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // The replaced action is forwarded with replacing set to false, unlike the replacing
            // add above.
            sendPackageReplaced(pkg, uid, false);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // A removal passes its flag through unchanged, so the removal half of an update
            // arrives with replacing true; any other action sends nothing.
            sendPackageRemoved(pkg, uid, replace);
        }
    }
}
