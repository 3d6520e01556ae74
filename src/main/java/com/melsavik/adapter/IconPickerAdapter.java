/*
 * Grid adapter that shows a fixed set of drawable icons. The constructor resolves each given
 * resource name to a drawable in the app's package once. getView wraps each drawable in a square
 * ImageView sized from the icon_cell_size dimension. Names that do not resolve are dropped, so
 * positions count only the icons that were found.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melsavik.additio.R;

import java.util.ArrayList;
import java.util.List;

public class IconPickerAdapter extends BaseAdapter {

    private final List<Drawable> iconsList;

    private final Context context;

    private int gridColumnWidth;
    private int gridColumnHeight;

    public IconPickerAdapter(Context context, String[] iconsList) {
        this.context = context;
        final Resources resources = context.getResources();
        // getDimension returns pixels as a float, which is truncated here; both sides read the
        // same dimension, so cells are square.
        gridColumnWidth = (int) resources.getDimension(R.dimen.icon_cell_size);
        gridColumnHeight = (int) resources.getDimension(R.dimen.icon_cell_size);

        this.iconsList = new ArrayList<Drawable>();

        // A null name array gives an empty adapter instead of failing; the list already exists, so
        // getCount returns 0.
        if (iconsList == null) {
            return;
        }

        for (String iconFileName : iconsList) {
            try {
                // getIdentifier returns 0 when no drawable has that name, and the check below
                // filters that case out.
                int iconId = resources.getIdentifier(iconFileName, "drawable", context.getPackageName());

                if (iconId > 0) {
                    this.iconsList.add(resources.getDrawable(iconId));
                }
            } catch (Exception e) {
                // noop
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imgIcon = (ImageView) convertView;

        // Recycled views keep the layout params set when they were created, so only new ImageViews
        // need them.
        if (convertView == null) {
            imgIcon = new ImageView(context);
            imgIcon.setLayoutParams(new AbsListView.LayoutParams(gridColumnWidth, gridColumnHeight));
        }

        if (iconsList.size() > 0)
            imgIcon.setImageDrawable(iconsList.get(position));

        return imgIcon;

    }

    @Override
    public int getCount() {
        return iconsList.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed: this returns null and getItemId returns 0, so callers must work
        // by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
