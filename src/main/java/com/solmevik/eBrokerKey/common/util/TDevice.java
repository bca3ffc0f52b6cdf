/*
 * Reads device state through the application context: whether a network is connected, and the
 * installed app's version name.
 */
package com.solmevik.eBrokerKey.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solmevik.eBrokerKey.AppContext;

public class TDevice {
    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no default network, getActiveNetworkInfo returns null, which counts as no internet.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getVersionName() {
        try {
            return AppContext.context().getPackageManager()
                    .getPackageInfo(AppContext.context().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for a version name that could not be read.
            return "";
        }
    }
}
