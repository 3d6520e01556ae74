/*
 * Shows rows that describe how files relate, each with a line of bold title parts and a line of
 * regular subtitle parts joined by arrows. The number of text views in a row depends on the item.
 * When getView inflates a row, it adds one view per part, puts arrows between subtitle parts and
 * records the counts in the ViewHolder. fitsItem lets a recycled row be reused only when those
 * counts match the new item. After that, every view is filled with its part's text and color. The
 * fonts and text sizes are loaded once in the constructor and shared by all rows.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class FileRelationsInfoListAdapter extends AbstractListAdapter {

    private final LayoutInflater mInflater;

    private final ArrayList<FileRelationsInfoListItem> items;

    private final int layout;

    public View.OnClickListener listener;


    /**
     * Loaded from the app's assets once here, not again for each view.
     */
    private final Typeface tfBold;
    private final Typeface tfRegular;
    /**
     * Pixel values cast from dimension resources; they are applied with COMPLEX_UNIT_PX, so they
     * are not scaled a second time.
     */
    private final int titleTextSize;
    private final int subtitleTextSize;



    /**
     * The counts cover text views only; the arrow separators are not counted.
     */
    public static class ViewHolder {

        LinearLayout llTitle;

        LinearLayout llSubtitle;

        int titleCount;

        int subtitleCount;
    }

    @Override
    public long getItemId(int position) {

        // The row id is simply its position.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {

        // Every row is disabled, so rows do not respond to taps or get selected.
        return false;
    }

    @Override
    public void scrollIdle(AbsListView listView) {

    }

    public FileRelationsInfoListAdapter(Context context, ArrayList<FileRelationsInfoListItem> items, int layout) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.layout = layout;

        this.tfBold = Typeface.createFromAsset(context.getAssets(),
                "fonts/inter_bold.ttf");

        this.tfRegular = Typeface.createFromAsset(context.getAssets(),
                "fonts/inter_regular.ttf");

        Resources resources = context.getResources();
        titleTextSize = (int) resources.getDimension(R.dimen.text_size_13);
        subtitleTextSize = (int) resources.getDimension(R.dimen.text_size_12);


    }

    @Override
    public void setScrollStatus(boolean scrollStatus) {

    }

    @Override
    public ArrayList<FileRelationsInfoListItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns the boxed position rather than the row item; the items themselves come from
        // getItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        try {

            // Text views are added only when a view is inflated. A recycled view is reused only
            // when it was built for the same number of title and subtitle parts.
            if (convertView != null && convertView.getTag() != null
                    && fitsItem((ViewHolder) convertView.getTag(), items.get(position))) {

                holder = (ViewHolder) convertView.getTag();

            } else {

                convertView = mInflater.inflate(layout, null);

                holder = new ViewHolder();

                holder.llTitle = (LinearLayout) convertView.findViewById(R.id.ll_title);
                holder.llSubtitle = (LinearLayout) convertView.findViewById(R.id.ll_subtitle);

                // One text view per title part, and per subtitle part separated by arrows
                FileRelationsInfoListItem item = items.get(position);

                if (item != null) {

                    if (item.getInfoTitle() != null) {
                        for (int i = 0; i < item.getInfoTitle().size(); i++) {
                            // Title parts sit side by side in llTitle with no separators.
                            holder.llTitle.addView(createTypefaceTextView(titleTextSize, tfBold));
                            holder.titleCount++;
                        }
                    }

                    if (item.getInfoSubtitle() != null) {
                        for (int i = 0; i < item.getInfoSubtitle().size(); i++) {
                            if (i > 0) {
                                // Puts an arrow before every subtitle part except the first. For
                                // example, 3 parts give 5 children (part, arrow, part, arrow,
                                // part) and a subtitleCount of 3.
                                holder.llSubtitle.addView(addSeparator());
                            }
                            holder.llSubtitle.addView(createTypefaceTextView(subtitleTextSize, tfRegular));
                            holder.subtitleCount++;
                        }
                    }
                }

                convertView.setTag(holder);
            }

            FileRelationsInfoListItem item = items.get(position);

            if (item != null) {

                //title
                if (item.getInfoTitle() != null && item.getInfoTitle().size() > 0) {
                    for (int i = 0; i < holder.llTitle.getChildCount(); i++) {
                        View child = holder.llTitle.getChildAt(i);
                        // The index check keeps an item with fewer parts than views from reading
                        // past the end of its list.
                        if (child instanceof TypefaceTextView && i < item.getInfoTitle().size()) {
                            updateTypefaceTextView((TypefaceTextView) child,
                                    item.getInfoTitle().get(i).getText(),
                                    item.getInfoTitle().get(i).getColor());
                        }
                    }
                }

                //subtitle
                if (item.getInfoSubtitle() != null && item.getInfoSubtitle().size() > 0) {

                    // Set back to visible because a recycled row may have been hidden by a
                    // previous item with no subtitle.
                    holder.llSubtitle.setVisibility(View.VISIBLE);

                    // Kept apart from the child index because arrows take up every other child;
                    // with 3 parts, children 0, 2 and 4 get parts 0, 1 and 2.
                    int infoIndex = 0;
                    for (int i = 0; i < holder.llSubtitle.getChildCount(); i++) {
                        View child = holder.llSubtitle.getChildAt(i);
                        if (child instanceof TypefaceTextView && infoIndex < item.getInfoSubtitle().size()) {
                            updateTypefaceTextView((TypefaceTextView) child,
                                    item.getInfoSubtitle().get(infoIndex).getText(),
                                    item.getInfoSubtitle().get(infoIndex).getColor());
                            infoIndex++;
                        }
                    }
                } else {
                    holder.llSubtitle.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            // Any failure while binding is logged, and the row is returned as far as it was
            // filled.
            ex.printStackTrace();
        }


        return convertView;
    }

    private boolean fitsItem(ViewHolder holder, FileRelationsInfoListItem item) {
        // A null item or a null list counts as zero parts. For example, a holder built for 2
        // titles and 1 subtitle fits only an item with exactly 2 and 1.
        int titles = item != null && item.getInfoTitle() != null ? item.getInfoTitle().size() : 0;
        int subtitles = item != null && item.getInfoSubtitle() != null ? item.getInfoSubtitle().size() : 0;
        return holder.titleCount == titles && holder.subtitleCount == subtitles;
    }

    /**
     * Each part stays on one line, cut with an ellipsis at the end, with 5 px of right padding.
     */
    private TypefaceTextView createTypefaceTextView(int textSize, Typeface typeFace) {

        TypefaceTextView typefaceTextView = new TypefaceTextView(this.context);

        typefaceTextView.setEllipsize(TextUtils.TruncateAt.END);
        typefaceTextView.setSingleLine();
        typefaceTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        typefaceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        typefaceTextView.setPadding(0, 0, 5, 0);

        typefaceTextView.setTypeface(typeFace, Typeface.NORMAL);

        return typefaceTextView;
    }

    /**
     * Styled like subtitle text, in the regular font and at the subtitle size, with a fixed color
     * from resources.
     */
    private TextView addSeparator() {

        TextView textView = new TextView(this.context);

        textView.setText("→");

        textView.setTextColor(this.context.getResources().getColor(R.color.additio_new_black));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.subtitleTextSize);

        textView.setPadding(0, 0, 5, 0);

        textView.setTypeface(this.tfRegular, Typeface.NORMAL);

        return textView;
    }

    private void updateTypefaceTextView(TypefaceTextView typefaceTextView, String text, int colorSelector) {

        typefaceTextView.setText(text);
        // The value is used as a color int, not as a resource id.
        typefaceTextView.setTextColor(colorSelector);
    }
}
