/*
 * Collects stateless static utilities used across the app. They cover unit and screen-metric
 * conversions, date parsing, number parsing that accepts a comma as decimal mark, photo
 * downscaling and rotation into JPEG bytes, on-screen view positions, network checks, locale
 * selection and base addresses that depend on the environment. The only shared mutable state is
 * the atomic counter behind generateViewId. getCurrentLanguage and getCurrentLocale read the
 * index-aligned arrays built by loadLocalesText and loadLanguageLocalesText, and scaleImage calls
 * getOrientation before it decodes. The locale changers write both the process default locale and
 * the given Resources configuration.
 */
package com.melsavik.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.ConstantsEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import xmlwise.Plist;

public class Helper {

    @SuppressWarnings("deprecation")
    public static int convertPixelsToDp(Resources res, float pixels) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                pixels, res.getDisplayMetrics());
    }

    @SuppressWarnings("deprecation")
    public static int convertDpToPixels(Resources res, int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, dp, res.getDisplayMetrics());
    }

    /**
     * Chains the two conversions above: the first only truncates and the second multiplies by
     * scaledDensity, so with scaledDensity 1.5 an input of 10 returns 15.
     */
    public static int convertFakePixelsToFakeDp(Resources res, int ffp) {
        int dp = convertPixelsToDp(res, ffp);
        return convertDpToPixels(res, dp);
    }

    /**
     * Returns the shorter side of the default display in pixels, so the answer does not change
     * with rotation; a 1080 by 1920 display gives 1080 in either orientation.
     */
    public static int getSmallestScreenWidth(final Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        if (w < h)
            return w;
        return h;
    }

    /**
     * Resolves references (third argument true) and reads the raw data as a float, so the resource
     * must hold a float-typed value for the result to mean anything.
     */
    public static float getFloatValueFromDimension(Resources res, int resourceId) {
        TypedValue value = new TypedValue();
        res.getValue(resourceId, value, true);
        return value.getFloat();
    }

    /**
     * Shared counter for generateViewId; it starts at 1, so the first id handed out is 1.
     */
    private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Lock-free allocator: it reads the counter, computes the successor and retries if another
     * thread changed the counter in between, so concurrent callers get distinct values; with the
     * counter at 5 it stores 6 and returns 5.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // Ids wrap back to 1 after 0x00FFFFFF
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1;
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Trims the input and parses it with a default-locale SimpleDateFormat built on each call,
     * since that class is not thread-safe to share; it returns null instead of throwing when the
     * text does not fit the pattern.
     */
    public static Date convertStringToDate(String data, String format) {

        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat(format);

        Date date;

        try {
            date = sdf.parse(data.trim());

        } catch (ParseException ex) {

            date = null;
        }

        return date;
    }

    /**
     * Returns the Calendar day constant for the parsed date, 1 for Sunday through 7 for Saturday,
     * or -1 when the text cannot be parsed with the given pattern.
     */
    public static int getDayOfWeek(String fecha, String formato) {

        Date date = convertStringToDate(fecha, formato);
        if (date == null) {
            return -1;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        return c.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Truncates to midnight in the default time zone by clearing hour, minute, second and
     * millisecond, so two times on the same local day compare equal afterward.
     */
    public static Date getZeroTimeDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * Decodes the resource into a drawable tiled in both directions. If decoding runs out of
     * memory or throws anything else, it returns a 100 by 100 white bitmap tiled the same way, so
     * callers always get a background.
     */
    @SuppressWarnings("deprecation")
    public static BitmapDrawable getBackgroundRepeat(Resources resources,
            int idResource) {
        BitmapDrawable background;
        try {
            background = new BitmapDrawable(resources,
                    BitmapFactory.decodeResource(resources, idResource));
            background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        } catch (java.lang.OutOfMemoryError e) {
            Bitmap bitmapBU = Bitmap.createBitmap(100, 100,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapBU);
            canvas.drawColor(Color.WHITE);
            background = new BitmapDrawable(resources, bitmapBU);
            background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        } catch (Exception e) {
            Bitmap bitmapBU = Bitmap.createBitmap(100, 100,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapBU);
            canvas.drawColor(Color.WHITE);
            background = new BitmapDrawable(resources, bitmapBU);
            background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        return background;
    }

    /**
     * Produces JPEG bytes for a picked photo in two decoding passes. The first pass reads only the
     * dimensions, and getOrientation decides whether width and height swap. The second pass
     * decodes, subsampling when either upright side exceeds STUDENT_PHOTO_MAX_SIZE. The bitmap is
     * then rotated upright, passed through ImageHelper.resizeAndCropBitmap and compressed at
     * quality 70.
     */
    public static byte[] scaleImage(Context context, Uri photoUri)
            throws IOException {
        InputStream is = context.getContentResolver().openInputStream(photoUri);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, but it
        // consumes the stream, which is why a new stream is opened for the real decode.
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, dbo);
        is.close();

        int rotatedWidth, rotatedHeight;
        int orientation = getOrientation(context, photoUri);

        // A photo stored at 90 or 270 degrees has its axes swapped once rotated, so the size check
        // uses the upright dimensions.
        if (orientation == 90 || orientation == 270) {
            rotatedWidth = dbo.outHeight;
            rotatedHeight = dbo.outWidth;
        } else {
            rotatedWidth = dbo.outWidth;
            rotatedHeight = dbo.outHeight;
        }

        Bitmap srcBitmap;
        is = context.getContentResolver().openInputStream(photoUri);
        if (rotatedWidth > Constants.STUDENT_PHOTO_MAX_SIZE
                || rotatedHeight > Constants.STUDENT_PHOTO_MAX_SIZE) {
            float widthRatio = (float) rotatedWidth
                    / (float) Constants.STUDENT_PHOTO_MAX_SIZE;
            float heightRatio = (float) rotatedHeight
                    / (float) Constants.STUDENT_PHOTO_MAX_SIZE;
            // The larger ratio governs so that both sides fit. A ratio of 2.7 truncates to sample
            // size 2, so the decoder keeps every second pixel in each direction; ratios below 2
            // decode at full size.
            float maxRatio = Math.max(widthRatio, heightRatio);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = (int) maxRatio;
            srcBitmap = BitmapFactory.decodeStream(is, null, options);
        } else {
            srcBitmap = BitmapFactory.decodeStream(is);
        }
        is.close();

        // Orientation -1 (lookup failed) and 0 both skip rotation; the final true argument filters
        // the rotated pixels.
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0,
                    srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
        }

        srcBitmap = ImageHelper.resizeAndCropBitmap(srcBitmap);


        ByteArrayOutputStream out = new ByteArrayOutputStream();
        srcBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        byte[] dataBitmap = out.toByteArray();
        out.close();
        return dataBitmap;
    }

    /**
     * Queries the media store orientation column for the URI and returns its degrees. It returns
     * -1 when the provider gives no cursor or anything other than exactly one row, and the finally
     * block closes the cursor on every path.
     */
    public static int getOrientation(Context c, Uri uri) {
        String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
        Cursor cursor = c.getContentResolver().query(uri, projection, null,
                null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            if (cursor.getCount() != 1) {
                return -1;
            }

            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Treats null and empty input as valid and reads a comma as the decimal mark, so "3,5" passes
     * while "3,5,1" fails because it becomes "3.5.1".
     */
    public static boolean validateStringToDouble(String cadena) {
        boolean validate = true;

        try {

            if ((cadena != null) && !cadena.isEmpty()) {

                Double.parseDouble(cadena.replace(",", "."));

            }

        } catch (NumberFormatException nfe) {

            validate = false;
        }

        return validate;
    }

    /**
     * Never throws for bad input: null, empty or unparsable text all yield 0, and "2,25" yields
     * 2.25.
     */
    public static double convertStringToDouble(String cadena) {

        double value = 0;

        try {

            if ((cadena != null) && !cadena.isEmpty()) {

                value = Double.parseDouble(cadena.replace(",", "."));

            }

        } catch (NumberFormatException nfe) {

        }

        return value;
    }

    /**
     * Keeps null apart from zero: null input returns null, while empty or unparsable text returns
     * 0.0.
     */
    public static Double convertStringToDoubleWithNulls(String cadena) {

        Double value = null;

        if (cadena != null) {

            if (cadena.isEmpty()) {
                value = 0.0;
            }
            else {

                try {

                    value = Double.parseDouble(cadena.replace(",", "."));

                } catch (NumberFormatException nfe) {
                    value = 0.0;
                }
            }

        }

        return value;
    }

    /**
     * Mirrors the method above: null stays null, and other values go through String.valueOf,
     * giving forms such as "2.5".
     */
    public static String convertDoubleToStringWithNulls(Double nmb) {

        String value = null;

        if (nmb != null) {
            try {
                value = String.valueOf(nmb);
            } catch (NumberFormatException nfe) {

            }
        }

        return value;
    }

    /**
     * Builds the view's on-screen bounds from getLocationOnScreen plus its size, and returns null
     * for a null view. A 40 by 20 view at screen point (100, 300) gives left 100, top 300, right
     * 140, bottom 320.
     */
    public static Rect locateView(View v) {
        int[] loc_int = new int[2];
        if (v == null)
            return null;
        try {
            v.getLocationOnScreen(loc_int);
        } catch (NullPointerException npe) {
            return null;
        }
        Rect location = new Rect();
        location.left = loc_int[0];
        location.top = loc_int[1];
        location.right = location.left + v.getWidth();
        location.bottom = location.top + v.getHeight();
        return location;
    }

    /**
     * Returns the horizontal center and the top edge, not the vertical center; a 40-wide view at x
     * 100 yields x 120.
     */
    public static int[] getViewCenterPositionOnScreen(View v) {
        int[] loc_int = new int[2];
        v.getLocationOnScreen(loc_int);
        loc_int[0] = loc_int[0] + (v.getWidth() / 2);
        loc_int[1] = loc_int[1];

        return loc_int;
    }

    /**
     * Returns the view's top-left corner in screen coordinates.
     */
    public static int[] getViewPositionOnScreen(View v) {
        int[] loc_int = new int[2];
        v.getLocationOnScreen(loc_int);
        loc_int[0] = loc_int[0];
        loc_int[1] = loc_int[1];

        return loc_int;
    }

    /**
     * Returns the top-right corner: x is the left edge plus the width.
     */
    public static int[] getViewRightPositionOnScreen(View v) {
        int[] loc_int = new int[2];
        v.getLocationOnScreen(loc_int);
        loc_int[0] = loc_int[0] + v.getWidth();
        loc_int[1] = loc_int[1];

        return loc_int;
    }

    /**
     * Uses the same comma-to-dot rule as the parsing methods above, so "3,5" counts as numeric.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.valueOf(Double.parseDouble(str.replace(",", ".")));
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Uppercases only the first char and leaves the rest untouched, so "hello world" becomes
     * "Hello world"; null and empty strings come back as given.
     */
    public static final String setUpperCaseFirstChar(final String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        return Character.toUpperCase(str.charAt(0))
                + (str.length() > 1 ? str.substring(1) : "");
    }

    /**
     * Counts a network that is still connecting as available, and returns false when there is no
     * active network.
     */
    public static boolean verifyInternetConnection(
            ConnectivityManager connManager) {
        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
        return (activeInfo != null && activeInfo
                .isConnectedOrConnecting());
    }

    /**
     * Applies the same rule as verifyInternetConnection and also requires the active network's
     * type to be Wi-Fi.
     */
    public static boolean verifyInternetConnectionIsWifi(
            ConnectivityManager connManager) {
        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
        return ((activeInfo != null && activeInfo
                .isConnectedOrConnecting())
                && (activeInfo.getType() == ConnectivityManager.TYPE_WIFI));
    }

    /**
     * Sets both the process default locale and the resources configuration. The new Configuration
     * starts from defaults, with only the locale filled in, before it is applied.
     */
    public static void changeCurrentLocale(Resources res, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Returns the configured language when it equals any entry of loadLocalesText, otherwise "en".
     */
    public static String getCurrentLanguage(Resources res) {
        String language = res.getConfiguration().locale.getLanguage();
        String currentLang = "en";
        String[] localesLocaleArray = Helper.loadLocalesText(res);
        Boolean final_li = false;
        int i = 0;
        while (i < localesLocaleArray.length && !final_li) {
            if (language.equals(localesLocaleArray[i])) {
                currentLang = language;
                final_li = true;
            }
            i++;
        }
        return currentLang;
    }

    /**
     * Maps the configured locale to a lowercase hyphenated tag. en_US and en_GB convert directly,
     * so "en_GB" becomes "en-gb". Other locales are looked up by language in loadLocalesText, and
     * the entry at the same index of loadLanguageLocalesText is returned, with "en-us" as the
     * fallback.
     */
    public static String getCurrentLocale(Resources res) {
        String currentLoc = "en-us";

        String language;

        Locale locale = res.getConfiguration().locale;
        if (locale != null
                && (locale.toString().equals("en_US") || locale.toString()
                        .equals("en_GB"))) {
            currentLoc = locale.toString().toLowerCase().replace("_", "-");
        } else {
            language = locale.getLanguage();
            String[] localesLocaleArray = Helper.loadLocalesText(res);
            String[] localesLanguageLocaleArray = loadLanguageLocalesText(res);
            Boolean final_li = false;
            // The scan starts at index 1, so the first entry of each array is never matched here.
            int i = 1;
            while (i < localesLocaleArray.length && !final_li) {
                if (language.equals(localesLocaleArray[i])) {
                    currentLoc = localesLanguageLocaleArray[i];
                    final_li = true;
                }
                i++;
            }
        }

        return currentLoc;
    }

    /**
     * Reapplies the current process default locale to the context's resources, copying the
     * existing configuration first so settings other than the locale carry over.
     */
    public static void resetLocale(Context context) {

        Locale locale = Locale.getDefault();

        Configuration config = new Configuration(context.getResources()
                .getConfiguration());
        config.locale = locale;
        Locale.setDefault(locale);
        Resources res = context.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Goes through Float.toString so that rounding works on the printed decimal rather than the
     * binary float; 2.675f becomes "2.675" and rounds half up to 2.68 at two places.
     */
    public static BigDecimal round(float d, int decimalPlace) {
        return new BigDecimal(Float.toString(d)).setScale(decimalPlace,
                BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Picks a separator that cannot clash with the default locale's decimal mark: a comma when the
     * decimal mark is a dot, otherwise a semicolon, which is also the answer if the format lookup
     * throws.
     */
    public static char getCSVSeparator() {
        char valueReturn = ';';
        try {
            NumberFormat numberFormat = NumberFormat.getInstance();
            if (numberFormat instanceof DecimalFormat) {
                DecimalFormat df = (DecimalFormat) numberFormat;
                DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
                if (dfs.getDecimalSeparator() == '.') {
                    valueReturn = ',';
                }
            }
        } catch (Exception e) {
        }

        return valueReturn;
    }

    /**
     * Reads the raw icons resource as text, joins its lines without separators, parses the result
     * as an XML property list and turns the array under the "icons" key into strings. It returns
     * null when opening, reading or parsing fails.
     */
    public static String[] readIconsFromPlist(Resources resources) {

        BufferedReader reader = null;
        String[] icons = null;

        InputStream inputStream;
        try {
            inputStream = resources.openRawResource(R.raw.icons);
        } catch (Exception e) {
            e.printStackTrace();
            return icons;
        }

        try {

            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String aux = "";

            while ((aux = reader.readLine()) != null) {
                builder.append(aux);
            }

            String xmlFile = builder.toString();

            ArrayList<?> value = (ArrayList<?>) Plist.fromXml(xmlFile).get("icons");
            Object objectsArray[] = value.toArray();
            icons = new String[objectsArray.length];
            for (int i = 0; i < objectsArray.length; i++) {
                icons[i] = objectsArray[i].toString();
            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            // Closing the reader also closes the raw resource stream it wraps.
            try {

                reader.close();

            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }

        return icons;
    }

    /**
     * Buckets the density scale into resource qualifier names by lower bound; a density of 2.625
     * returns "xhdpi", and anything below 1.0 returns "ldpi".
     */
    public static String getDensityName(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * Compares the recorded installer package with three store package names. A null installer, as
     * for sideloaded installs, yields false because equals is called on the literals.
     */
    public static boolean checkGooglePlayStore(Context context) {
        String installer = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());

        return "com.android.vending".equals(installer)
                || "com.google.android.feedback".equals(installer)
                || "com.huawei.appmarket".equals(installer);
    }

    /**
     * Reports whether the package manager declares the system feature named here, and returns
     * false when the context or its package manager is null.
     */
    public static boolean getIsChromium(Context context) {
        boolean isChromium;
        if (context != null && context.getPackageManager() != null) {
            isChromium = context.getPackageManager()
                    .hasSystemFeature("org.chromium.arc.device_management");
        } else {
            isChromium = false;
        }
        return isChromium;
    }

    /**
     * Index-aligned with loadLanguageLocalesText: entry i here is the language code matched in
     * getCurrentLocale, and entry i there is the tag returned for it.
     */
    public static String[] loadLocalesText(Resources res) {

        return new String[] {
                res.getString(R.string.language),
                res.getString(R.string.settings_locale_es),
                res.getString(R.string.settings_locale_ca),
                res.getString(R.string.settings_locale_gl),
                res.getString(R.string.settings_locale_eu),
                res.getString(R.string.settings_locale_fr),
                res.getString(R.string.settings_locale_pt),
                res.getString(R.string.settings_locale_it) };
    }

    private static String[] loadLanguageLocalesText(Resources res) {

        return new String[] {
                res.getString(R.string.settings_language_locale_en),
                res.getString(R.string.settings_language_locale_es),
                res.getString(R.string.settings_language_locale_ca),
                res.getString(R.string.settings_language_locale_gl),
                res.getString(R.string.settings_language_locale_eu),
                res.getString(R.string.settings_language_locale_fr),
                res.getString(R.string.settings_language_locale_pt),
                res.getString(R.string.settings_language_locale_it) };
    }

    /**
     * Runs the search 100 ms later on the decor view's queue rather than at once. It finds views
     * whose content description matches the text held by AppCommons (flag 2) and tints the first
     * match by multiplying its pixels with the given color.
     */
    public static void changeOverflowButtonColor(final Activity activity, final int color) {
        // The posted runnable captures this list and findViewsWithText fills it.
        final ArrayList<View> views = new ArrayList<>();
        final View decorView = activity.getWindow().getDecorView();
        decorView.postDelayed(new Runnable() {

            @Override
            public void run() {
                String overflowDescription = ((AppCommons) activity.getApplicationContext()).getMoreOptionsViewText();
                if (overflowDescription != null) {

                    decorView.findViewsWithText(views, overflowDescription, 2);

                    if (views.size() > 0) {
                        ImageButton overflow = (ImageButton) views.get(0);
                        overflow.setColorFilter(new PorterDuffColorFilter(
                                color, PorterDuff.Mode.MULTIPLY));
                    }
                }
            }
        }, 100);
    }

    /**
     * Returns the production web address unless development mode is on. In development mode, the
     * sync API host set in ConstantsEnvironment picks the matching web host, and hosts with no
     * listed web counterpart, or not listed at all, keep the production address.
     */
    public static String getAdditioBaseUrl() {
        String additioUrl = "https://web.app.example/";

        if (Constants.DEVELOPMENT_MODE) {
            switch (ConstantsEnvironment.URL_HOST_SYNC_API_DEV) {
                case "https://sync.app.example/v1/":
                    break;
                case "https://beta-sync.app.example/v1/":
                    break;
                case "https://demos-sync.app.example/v1/":
                    break;
                case "https://pre-sync.app.example/v1/":
                    additioUrl = "https://pre-web.app.example/";
                    break;
                case "https://dev1-sync.app.example/v1/":
                    additioUrl = "https://dev1-web.app.example/";
                    break;
                case "https://dev2-sync.app.example/v1/":
                    additioUrl = "https://dev2-web.app.example/";
                    break;
                case "https://dev3-sync.app.example/v1/":
                    additioUrl = "https://dev3-web.app.example/";
                    break;
                case "https://dev4-sync.app.example/v1/":
                    additioUrl = "https://dev4-web.app.example/";
                    break;
                case "https://dev5-sync.app.example/v1/":
                    additioUrl = "https://dev5-web.app.example/";
                    break;
                case "https://dev6-sync.app.example/v1/":
                    additioUrl = "https://dev6-web.app.example/";
                    break;
            }
        }

        return additioUrl;
    }

    /**
     * Uses the same selection as getAdditioBaseUrl, producing the centers address for the
     * configured sync host.
     */
    public static String getCentersBaseUrl() {
        String centersUrl = "https://centers.app.example/";

        if (Constants.DEVELOPMENT_MODE) {
            switch (ConstantsEnvironment.URL_HOST_SYNC_API_DEV) {
                case "https://sync.app.example/v1/":
                    break;
                case "https://beta-sync.app.example/v1/":
                    break;
                case "https://demos-sync.app.example/v1/":
                    break;
                case "https://pre-sync.app.example/v1/":
                    centersUrl = "https://pre-centers.app.example/";
                    break;
                case "https://dev1-sync.app.example/v1/":
                    centersUrl = "https://dev1-centers.app.example/";
                    break;
                case "https://dev2-sync.app.example/v1/":
                    centersUrl = "https://dev2-centers.app.example/";
                    break;
                case "https://dev3-sync.app.example/v1/":
                    centersUrl = "https://dev3-centers.app.example/";
                    break;
                case "https://dev4-sync.app.example/v1/":
                    centersUrl = "https://dev4-centers.app.example/";
                    break;
                case "https://dev5-sync.app.example/v1/":
                    centersUrl = "https://dev5-centers.app.example/";
                    break;
                case "https://dev6-sync.app.example/v1/":
                    centersUrl = "https://dev6-centers.app.example/";
                    break;
            }
        }

        return centersUrl;
    }
}
