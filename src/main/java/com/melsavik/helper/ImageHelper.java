/*
 * Produces bitmaps for display by decoding byte arrays and resources, scaling to a maximum side,
 * centre-cropping to a square, and masking into circles, optionally with a coloured ring around
 * the edge. The round-with-border methods shrink the source, pass it through the private
 * full-colour circle mask, then draw that result centred over a slightly larger solid circle so
 * that a ring shows around it. The load methods do the decode, thumbnail and border steps in an
 * AdditioAsyncTask's doInBackground and hand the result to the view in onPostExecute. All members
 * are static and share no mutable state.
 */
package com.melsavik.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.view.View;
import android.widget.ImageView;

import com.melsavik.domain.Constants;
import com.melsavik.grid.GridStudentGroupView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

/**
 * Help for image manipulation
 */
public class ImageHelper {
    /**
     * Shrink factors for the inner image in the coloured-border variant: 0.96 for sources up to 60
     * px wide and 0.95 above. A 50 px image becomes 48 px at offset 1, and a 100 px image becomes
     * 95 px at offset 2, so the ring is only a pixel or two wide.
     */
    private final static double BORDER_RADIO = 0.96;
    private final static double BIG_BITMAP_BORDER_RADIO = 0.95;

    @SuppressWarnings("unused")
    public static Bitmap byteArrayToBitmap(byte[] image) {

        // Decodes the whole array from offset 0; a null array fails on the length read before any
        // decoding.
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
            int width = image.getWidth();
            int height = image.getHeight();

            float bitmapRatio = (float)width / (float) height;
            int newBitmapWidth;
            int newBitmapHeight;

        // The longer side becomes maxSize and the other keeps the aspect ratio, truncated by the
        // int cast. For example, 400x200 with maxSize 100 gives ratio 2.0 and 100x50, while
        // 200x400 gives ratio 0.5 and 50x100. A square (ratio exactly 1) takes the else branch and
        // becomes maxSize on both sides, and images smaller than maxSize are scaled up.
        if (bitmapRatio > 1) {
                newBitmapWidth = maxSize;
            newBitmapHeight = (int) (newBitmapWidth / bitmapRatio);
            } else {
                newBitmapHeight = maxSize;
            newBitmapWidth = (int) (newBitmapHeight * bitmapRatio);
            }

            return Bitmap.createScaledBitmap(image, newBitmapWidth, newBitmapHeight, true);
        }

    public static Bitmap getRoundBitmap(Bitmap bitmap) {
        // Default mask colour; because the later draw uses SRC_IN, only its alpha coverage matters
        // and the source pixels replace its colour.
        return getRoundBitmap(bitmap, 0xff424242);
    }

    /**
     * Transform a image with a mask to obtain a round image
     *
     * @param bitmap input image
     * @return output image
     */

    @SuppressWarnings("SameParameterValue")
    public static Bitmap getRoundBitmap(Bitmap bitmap, int color) {
        int widthLight = bitmap.getWidth();
        int heightLight = bitmap.getHeight();
        Bitmap output;

        // The output is a square whose side is the shorter source side, so a 300x200 source gives
        // 200x200.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        // Source and destination rects are both the full source size, so the draw is unscaled. For
        // a landscape source only the leftmost square lands on the canvas, and for a portrait
        // source only the top square.
        final Rect rect = new Rect(0, 0, widthLight, heightLight);

        final float roundPx;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            // Integer division happens before the float assignment, so a 101 px side gives a
            // centre and radius of 50.
            roundPx = bitmap.getHeight() / 2;
        } else {
            roundPx = bitmap.getWidth() / 2;
        }

        paint.setAntiAlias(true);
        // Clearing to transparent keeps everything outside the circle fully transparent after the
        // masked draw.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the circle was painted, using the circle's alpha
        // as the mask, including its anti-aliased edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Transform a image with a mask to obtain a round image
     *
     * @param bitmap input image
     * @return output image
     */

    @SuppressWarnings("DefaultLocale")
    public static Bitmap getRoundBitmapWithBorder(Bitmap bitmap) {

        // The inner image is 90% of the source. For 100x100 that is 90x90, placed at offset (100 -
        // 90) / 2 = 5 over a 100 px white disc, which leaves a white ring about five pixels wide.
        int widthLight = (int) (bitmap.getWidth() * 0.9);
        int heightLight = (int) (bitmap.getHeight() * 0.9);

        Bitmap bitmapAux = Bitmap.createScaledBitmap(bitmap, widthLight, heightLight, false);
        // The shrunk copy is itself masked to a circle before being placed over the larger disc.
        Bitmap bitmapWithFullColor = getRoundBitmapWithFullColor(bitmapAux, 0xffffffff);

        Bitmap output;

        if (bitmap.getWidth() > bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final float roundPx;

        if (output.getWidth() > output.getHeight()) {
            roundPx = output.getHeight() / 2;
        } else {
            roundPx = output.getWidth() / 2;
        }

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xffffffff);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapWithFullColor, (canvas.getWidth() - bitmapWithFullColor.getWidth()) / 2, (canvas.getHeight() - bitmapWithFullColor.getHeight()) / 2, null);
        return output;

    }

    /**
     * Transform a image with a mask to obtain a round image
     *
     * @param bitmap input image
     * @return output image
     */
    @SuppressWarnings("DefaultLocale")
    public static Bitmap getRoundBitmapWithBorder(Bitmap bitmap, int color) {

        // Null input yields null, which the load methods treat as nothing to show.
        if (bitmap == null) {
            return null;
        }

        int widthLight;
        int heightLight;

        double bitmapRadio = BORDER_RADIO;

        // Only the width selects the factor; the height plays no part.
        if (bitmap.getWidth() > 60) {
            bitmapRadio = BIG_BITMAP_BORDER_RADIO;
        }

        widthLight = (int) (bitmap.getWidth() * bitmapRadio);
        heightLight = (int) (bitmap.getHeight() * bitmapRadio);

        Bitmap bitmapAux = Bitmap.createScaledBitmap(bitmap, widthLight, heightLight, false);
        // The same colour goes to the inner mask and to the outer disc below, so the visible ring
        // has that colour.
        Bitmap bitmapWithFullColor = getRoundBitmapWithFullColor(bitmapAux, color);

        Bitmap output;

        if (bitmap.getWidth() > bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final float roundPx;

        if (output.getWidth() > output.getHeight()) {
            roundPx = output.getHeight() / 2;
        } else {
            roundPx = output.getWidth() / 2;
        }

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(color);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // This draw uses no paint, so the inner circle is composited normally over the disc. With
        // a 100 px source, the 95 px inner circle sits at offset 2 and the disc shows around it as
        // a ring.
        canvas.drawBitmap(bitmapWithFullColor, (canvas.getWidth() - bitmapWithFullColor.getWidth()) / 2, (canvas.getHeight() - bitmapWithFullColor.getHeight()) / 2, null);
        return output;

    }

    /**
     * Transform a image with a mask to obtain a round image
     *
     * @param bitmap input image
     * @return output image
     */

    private static Bitmap getRoundBitmapWithFullColor(Bitmap bitmap, @SuppressWarnings("SameParameterValue") int color) {
        // Applies the same circle-mask steps as getRoundBitmap and serves the border methods; the
        // colour only supplies the mask's coverage.
        int widthLight = bitmap.getWidth();
        int heightLight = bitmap.getHeight();
        Bitmap output;

        if (bitmap.getWidth() > bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, widthLight, heightLight);

        final float roundPx;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            roundPx = bitmap.getHeight() / 2;
        } else {
            roundPx = bitmap.getWidth() / 2;
        }

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    // ////////////////////////////////////////////////
    // Utils
    // ////////////////////////////////////////////////

    public static Bitmap getBitmapFromResource(Resources res, int id) {

        // BitmapFactory returns null when the resource cannot be decoded as an image.
        return BitmapFactory.decodeResource(res, id);

    }

    public static byte[] getByteArrayFromResource(Resources res, int id) {

        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the bytes produced.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        return stream.toByteArray();

    }

    public static Integer getRGBColor(String myHexColor) {
        if (myHexColor == null) {
            return null;
        }

        // Expects at least six hex digits with no leading '#'. For example, "FF8000" gives red
        // 255, green 128 and blue 0, and the result is fully opaque. Fewer characters throw
        // StringIndexOutOfBoundsException, non-hex digits throw NumberFormatException, and
        // characters after the sixth are ignored.
        int red = Integer.valueOf(myHexColor.substring(0, 2), 16);
        int green = Integer.valueOf(myHexColor.substring(2, 4), 16);
        int blue = Integer.valueOf(myHexColor.substring(4, 6), 16);

        return Color.rgb(red, green, blue);
    }

    private static Bitmap decodeSampledBitmapFromByteArray(final byte[] array, int width, int height) {


        // Decodes at full size first, then ThumbnailUtils scales and centre-crops the result to
        // exactly width by height.
        Bitmap tempBitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
        tempBitmap = ThumbnailUtils.extractThumbnail(tempBitmap, width, height);

        return tempBitmap;
    }

    private static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int width, int height) {

        Bitmap tempBitmap = BitmapFactory.decodeResource(res, resId, null);
        tempBitmap = ThumbnailUtils.extractThumbnail(tempBitmap, width, height);

        return tempBitmap;
    }


    public static void loadBitmapFromResource(final Context context, final ImageView imageView, final int width, final int height, final int resId) {

        // doInBackground stores its result in tempBitmap and onPostExecute reads it, so the task
        // object carries the bitmap between the two callbacks.
        AdditioAsyncTask conversionTask = new AdditioAsyncTask() {
            // The weak reference keeps the pending task from holding the view; get() returns null
            // once the view has been collected.
            private final WeakReference<ImageView> imageViewReference = new WeakReference<>(imageView);
            Bitmap tempBitmap = null;

            @Override
            public void onPreExecute() {

            }

            @Override
            public void doInBackground() {

                try {
                    tempBitmap = decodeSampledBitmapFromResource(context.getResources(), resId, width, height);
                } catch (Exception e) {
                    // Exceptions are sent to Crashlytics only when development mode is off.
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    tempBitmap = null;
                } catch (Throwable e) {
                    // Throwables that are not Exceptions, such as OutOfMemoryError, end here
                    // without being reported. Both catch paths leave tempBitmap null, so
                    // onPostExecute leaves the view as it was.
                    tempBitmap = null;
                }
            }

            @Override
            public void onPostExecute() {

                if (imageViewReference == null) {
                    return;
                }
                if (tempBitmap == null) {
                    return;
                }

                ImageView myImageView = imageViewReference.get();

                if (myImageView != null) {
                    myImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    myImageView.setImageBitmap(tempBitmap);
                }
            }
        };

        // Shutdown is requested straight after execute, unless the task already reports itself
        // shut down.
        conversionTask.execute();

        if (!conversionTask.isShutdown()) {
            conversionTask.shutdown();
        }


    }

    @SuppressWarnings("unused")
    public static void loadRoundBitmapWithBorderFromByteArray(final ImageView imageView, final int width, final int height, final int color, final byte[] array) {

        AdditioAsyncTask conversionTask = new AdditioAsyncTask() {
            private final WeakReference<ImageView> imageViewReference = new WeakReference<>(imageView);
            Bitmap tempBitmap = null;

            @Override
            public void onPreExecute() {

            }

            @Override
            public void doInBackground() {

                try {
                    // The decode, crop and border steps all run inside the try, so a failure at
                    // any step leaves tempBitmap null.
                    Bitmap tempBitmapInt = decodeSampledBitmapFromByteArray(array, width, height);

                    tempBitmap = getRoundBitmapWithBorder(tempBitmapInt, color);

                } catch (Exception e) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    tempBitmap = null;
                } catch (Throwable e) {
                    tempBitmap = null;
                }
            }

            @Override
            public void onPostExecute() {

                if (imageViewReference == null) {
                    return;
                }
                if (tempBitmap == null) {
                    return;
                }

                ImageView myImageView = imageViewReference.get();

                if (myImageView != null) {
                    myImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    myImageView.setImageBitmap(tempBitmap);
                }

            }
        };

        conversionTask.execute();

        if (!conversionTask.isShutdown()) {
            conversionTask.shutdown();
        }

    }

    /**
     * Unlike the ImageView overload, this captures the view directly rather than through a weak
     * reference, so the task keeps it reachable until it finishes. The result goes to
     * setPhotoBitmap.
     */
    public static void loadRoundBitmapWithBorderFromByteArray(final GridStudentGroupView imageView, final int width, final int height, final int color, final byte[] array) {

        AdditioAsyncTask conversionTask = new AdditioAsyncTask() {
            Bitmap tempBitmap = null;

            @Override
            public void onPreExecute() {

            }

            @Override
            public void doInBackground() {

                try {
                    Bitmap tempBitmapInt = decodeSampledBitmapFromByteArray(array, width, height);

                    tempBitmap = getRoundBitmapWithBorder(tempBitmapInt, color);

                } catch (Exception e) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    tempBitmap = null;
                } catch (Throwable e) {
                    tempBitmap = null;
                }
            }

            @Override
            public void onPostExecute() {

                if (imageView != null && tempBitmap != null) {
                    imageView.setPhotoBitmap(tempBitmap);
                }

            }
        };

        conversionTask.execute();

        if (!conversionTask.isShutdown()) {
            conversionTask.shutdown();
        }

    }


    /**
     * Returns a centre-cropped square scaled with filtering to STUDENT_PHOTO_MAX_SIZE on each
     * side; null input gives null.
     */
    public static Bitmap resizeAndCropBitmap(Bitmap rawBitmap) {

        if(rawBitmap == null) {
            return null;
        }

        Bitmap croppedBitmap;
        // crop image to square
        if (rawBitmap.getWidth() >= rawBitmap.getHeight()) {

            // Landscape or square: takes a height-sized square centred horizontally. For 400x300
            // the crop starts at x = 200 - 150 = 50 and is 300x300.
            croppedBitmap = Bitmap.createBitmap(
                    rawBitmap,
                    rawBitmap.getWidth() / 2 - rawBitmap.getHeight() / 2,
                    0,
                    rawBitmap.getHeight(),
                    rawBitmap.getHeight()
            );

        } else {

            // Portrait: takes a width-sized square centred vertically. For 300x400 the crop starts
            // at y = 50.
            croppedBitmap = Bitmap.createBitmap(
                    rawBitmap,
                    0,
                    rawBitmap.getHeight() / 2 - rawBitmap.getWidth() / 2,
                    rawBitmap.getWidth(),
                    rawBitmap.getWidth()
            );
        }

        // resize image
        return Bitmap.createScaledBitmap(croppedBitmap, Constants.STUDENT_PHOTO_MAX_SIZE, Constants.STUDENT_PHOTO_MAX_SIZE, true);
    }

}
