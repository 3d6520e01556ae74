/*
 * Decides whether to remind the user to synchronize, using two timestamps stored as text in the
 * default shared preferences. needToShowSyncAlert reads the threshold in days from Settings and
 * skips the check while a postponement saved by postposeSyncAlert is under six hours old.
 * Otherwise it compares the threshold with the whole days since the last sync date. Both
 * timestamps use the pattern dd/MM/yyyy HH:mm, so they keep only minute precision.
 */
package com.melsavik.synchronization;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SyncAlertHelper {

    /**
     * Returns null when the stored text cannot be parsed. When nothing is stored and a user is
     * logged in, it saves and returns the current time, so the first check starts counting at zero
     * days; with no logged-in user it returns null.
     */
    public static Date getLastSyncDate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String strLastSyncDate = prefs.getString(Constants.PREFS_LAST_SYNC_DATE_NEW, "");

        Date result = null;

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm",
                context.getResources().getConfiguration().locale);

        if (!strLastSyncDate.isEmpty()) {
            Calendar calendar = Calendar.getInstance();

            try {
                result = format.parse(strLastSyncDate);
            } catch (ParseException ex) {
            }
        } else {
            if (LoginAndLicenseManager.getInstance().userIsLogged()) {
                Calendar calendar = Calendar.getInstance();
                result = calendar.getTime();
                prefs.edit().putString(Constants.PREFS_LAST_SYNC_DATE_NEW, format.format(result))
                        .commit();
            }
        }

        return result;
    }

    /**
     * TimeUnit truncates to whole days, so 47 hours gives 1; a null last sync date gives 0.
     */
    public static int getDaysBetweenLastSyncDate(Context context) {
        Date currentDate = new Date();

        Date lastSyncDate = getLastSyncDate(context);

        int days = 0;

        if (lastSyncDate != null) {
            long diff = currentDate.getTime() - lastSyncDate.getTime();

            days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        }

        return days;
    }

    public static boolean needToShowSyncAlert(Context context) {
        boolean result = false;

        // A value of 0 or less turns the alert off entirely; a non-numeric setting throws
        // NumberFormatException here.
        int shouldShowSyncAlertAfterDays = Integer.parseInt(Settings
                .getSyncAlertDays(((AppCommons) context.getApplicationContext())
                        .getDaoSession()).getValue());

        if (shouldShowSyncAlertAfterDays > 0) {
            Date postposeDate = getPostposeSyncAlertDate(context);

            if (postposeDate == null) {
                //Saber días entre fecha última sincronización y hoy:
                int daysSinceLastSync = getDaysBetweenLastSyncDate(context);

                // With a threshold of 3, the alert shows once 3 or more whole days have passed
                // since the last sync.
                if (shouldShowSyncAlertAfterDays <= daysSinceLastSync) {
                    result = true;
                }
            }
        }

        return result;
    }

    public static void postposeSyncAlert(Context context) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm",
                context.getResources().getConfiguration().locale);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String values = format.format(new Date());

        prefs.edit().putString("POSTPOSE_SYNC_ALERT", values).commit();
    }

    public static Date getPostposeSyncAlertDate(Context context) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm",
                context.getResources().getConfiguration().locale);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String strPostposeSyncAlertDate = prefs.getString("POSTPOSE_SYNC_ALERT", "");

        Date date = new Date();

        Date result = null;

        try {
            // An empty or unparsable stored value raises ParseException, leaving result null,
            // which means no postponement is active.
            result = format.parse(strPostposeSyncAlertDate);
        } catch (ParseException ex) {
        }

        if (result == null) {
            return null;
        }

        // Elapsed seconds since the postponement: saved at 10:00 and checked at 15:30 gives 19800,
        // still inside the window.
        long secondsDiff = (date.getTime() - result.getTime()) / 1000;

        // A postponed alert expires after six hours
        if (secondsDiff > 21600L) {
            // Removing the key keeps later calls from finding this postponement until
            // postposeSyncAlert saves a new one; the test is strict, so exactly 21600 seconds
            // still counts as postponed.
            prefs.edit().remove("POSTPOSE_SYNC_ALERT").commit();
            result = null;
        }

        return result;
    }
}
