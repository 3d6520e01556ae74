/*
 * Restyles popup menu item titles with spans: one method appends a tinted lock icon, the other
 * colours the whole title red. Both replace the item's title with a new SpannableString built from
 * its current title.
 */
package com.melsavik.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

import com.melsavik.additio.R;

public class PopUpMenuHelper {
    public static void showActionAsLimited(MenuItem menuItem, Context context) {
        Drawable iconLimitUnlocked = context.getResources().getDrawable(R.drawable.ic_lock_outline);
        iconLimitUnlocked = DrawableCompat.wrap(iconLimitUnlocked);
        DrawableCompat.setTint(iconLimitUnlocked, context.getResources().getColor(R.color.lock_tint));
        iconLimitUnlocked.setBounds(0, 0, iconLimitUnlocked.getIntrinsicWidth(),
                iconLimitUnlocked.getIntrinsicHeight());

        // Two spaces are appended and the icon span covers only the second, so one plain space
        // separates text and icon; e.g. title Copy (length 4) puts the image at index 5.
        SpannableString contentText = new SpannableString(menuItem.getTitle().toString() + "  ");
        ImageSpan span = new ImageSpan(iconLimitUnlocked, ImageSpan.ALIGN_BOTTOM);
        contentText.setSpan(span, menuItem.getTitle().length() + 1, menuItem.getTitle().length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        menuItem.setTitle(contentText);
    }

    public static void showActionAsRed(MenuItem menuItem, Context context) {
        SpannableString attendanceTitle = new SpannableString(menuItem.getTitle());
        attendanceTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.additio_red)), 0, menuItem.getTitle().length(), 0);
        menuItem.setTitle(attendanceTitle);
    }
}
