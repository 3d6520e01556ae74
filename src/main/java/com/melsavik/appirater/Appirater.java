package com.melsavik.appirater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RatingBar;

/**
 * Asks the user, now and then, to rate the app. Launches are counted in private preferences; the
 * request appears once the app has been launched often enough and installed long enough. "Rate"
 * opens the app's store page, "Not now" waits a number of launches more, and "Never" stops asking.
 */
public class Appirater {

    private static final String PREFS_NAME = "appirater";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_FIRST_LAUNCH = "first_launch";
    private static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Sets up the request and records a launch with appLaunched(). By default the dialog asks for
     * stars: at least minimumNumberOfStars opens the store page, fewer opens an e-mail to the given
     * address instead. showDefault() asks with plain buttons only.
     */
    public static class StarBuilder {

        private final Context context;
        private final String packageName;
        private boolean showDefault = false;
        private int minimumNumberOfStars = 1;
        private String email;
        private int daysToWait = 0;
        private int timesToLaunch = 0;
        private int timesToLaunchInterval = 0;
        private String title;
        private String message;
        private String notNowButton;
        private String rateButton;
        private String neverButton;

        public StarBuilder(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        public StarBuilder showDefault() {
            showDefault = true;
            return this;
        }

        public StarBuilder minimumNumberOfStars(int minimumNumberOfStars) {
            this.minimumNumberOfStars = minimumNumberOfStars;
            return this;
        }

        public StarBuilder email(String email) {
            this.email = email;
            return this;
        }

        public StarBuilder daysToWait(int daysToWait) {
            this.daysToWait = daysToWait;
            return this;
        }

        public StarBuilder timesToLaunch(int timesToLaunch) {
            this.timesToLaunch = timesToLaunch;
            return this;
        }

        /**
         * Launches to wait after "Not now" before asking again.
         */
        public StarBuilder timesToLaunchInterval(int timesToLaunchInterval) {
            this.timesToLaunchInterval = timesToLaunchInterval;
            return this;
        }

        public StarBuilder title(String title) {
            this.title = title;
            return this;
        }

        public StarBuilder message(String message) {
            this.message = message;
            return this;
        }

        public StarBuilder notNowButton(String notNowButton) {
            this.notNowButton = notNowButton;
            return this;
        }

        public StarBuilder rateButton(String rateButton) {
            this.rateButton = rateButton;
            return this;
        }

        public StarBuilder neverButton(String neverButton) {
            this.neverButton = neverButton;
            return this;
        }

        /**
         * Counts this launch and shows the request when both thresholds are reached. The first
         * launch starts the day count.
         */
        public void appLaunched() {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
                return;
            }

            long now = System.currentTimeMillis();
            long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH, 0);
            if (firstLaunch == 0) {
                firstLaunch = now;
            }
            int launchCount = prefs.getInt(PREF_LAUNCH_COUNT, 0) + 1;
            prefs.edit().putLong(PREF_FIRST_LAUNCH, firstLaunch).putInt(PREF_LAUNCH_COUNT, launchCount).apply();

            if (launchCount >= timesToLaunch && now - firstLaunch >= daysToWait * DAY_IN_MILLIS) {
                showRateDialog(prefs);
            }
        }

        private void showRateDialog(final SharedPreferences prefs) {
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message);

            final RatingBar ratingBar;
            if (showDefault) {
                ratingBar = null;
            } else {
                ratingBar = new RatingBar(context);
                ratingBar.setNumStars(5);
                ratingBar.setStepSize(1);
                builder.setView(ratingBar);
            }

            builder.setPositiveButton(rateButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                    if (ratingBar != null && ratingBar.getRating() < minimumNumberOfStars && email != null) {
                        sendFeedback();
                    } else {
                        openStorePage();
                    }
                }
            });
            builder.setNeutralButton(notNowButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putInt(PREF_LAUNCH_COUNT, Math.max(0, timesToLaunch - timesToLaunchInterval)).apply();
                }
            });
            builder.setNegativeButton(neverButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                }
            });
            builder.show();
        }

        /**
         * The store app when installed, its web page otherwise.
         */
        private void openStorePage() {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                } catch (ActivityNotFoundException ignored) {
                    // No browser either: nothing to open.
                }
            }
        }

        private void sendFeedback() {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                // No e-mail app: the feedback is dropped.
            }
        }
    }

}
