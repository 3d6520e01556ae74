package com.melsavik.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Keeps track of the installed app version and the newest release version known, in the "User"
 * preferences, and tells whether the installed version is behind it.
 */
public class AppVersionControl {

    private static final String PREFS_CURRENT_VERSION = "appVersionInstalled";
    private static final String PREFS_RELEASE_VERSION = "appVersionRelease";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public AppVersionControl(AppCommons appCommons) {
        this.mContext = appCommons;
        this.mPrefs = appCommons.getSharedPreferences("User", Context.MODE_PRIVATE);
    }

    /**
     * Stores the installed version and raises the known release version to it when the installed
     * one is newer.
     */
    public void checkReleaseVersion() {
        String installed = getInstalledVersion();
        if (installed.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = mPrefs.edit().putString(PREFS_CURRENT_VERSION, installed);
        String release = mPrefs.getString(PREFS_RELEASE_VERSION, "");
        if (release.isEmpty() || compare(installed, release) > 0) {
            editor.putString(PREFS_RELEASE_VERSION, installed);
        }
        editor.commit();
    }

    /**
     * True when the installed version is older than the newest release version known.
     */
    public boolean compareVersions() {
        String installed = getInstalledVersion();
        String release = mPrefs.getString(PREFS_RELEASE_VERSION, "");
        if (installed.isEmpty() || release.isEmpty()) {
            return false;
        }
        return compare(installed, release) < 0;
    }

    private String getInstalledVersion() {
        try {
            String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("3.10" is newer than "3.9"); missing parts
     * count as 0 and non-digits are ignored.
     */
    private static int compare(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? toNumber(a[i]) : 0;
            long y = i < b.length ? toNumber(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long toNumber(String part) {
        String digits = part.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
