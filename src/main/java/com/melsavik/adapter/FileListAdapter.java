/*
 * Binds FileListItem rows for a file list with quick-scroll indicators, reusing row views through
 * a ViewHolder kept in the view tag. Each row shows name, description, subtitle and type label
 * when present, an icon taken from a bitmap or a resource, and a corner badge for two file type
 * values. In checkbox mode rows show a tinted checkbox reflecting the item's selection; otherwise
 * writable rows show an actions button. Taps on the description and the actions button are
 * debounced and passed to ActionsCallback with the resource id the holder carries at click time.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.model.File;
import com.andraskindler.quickscroll.Scrollable;

import java.util.ArrayList;

public class FileListAdapter extends SearchableListAdapter<FileListItem> implements
        Scrollable {
    public View.OnClickListener listener;
    private final LayoutInflater mInflater;
    private final int layout;
    /**
     * Unboxed on every bind, so it must not be null.
     */
    private final Boolean withCheckBoxes;
    /**
     * A value of 0 means no custom color: the actions icon and the checkbox are then tinted with
     * the textcolor_red resource.
     */
    private int defaultColor;
    /**
     * May be null, in which case no click listeners are attached to the description or the actions
     * button.
     */
    private final ActionsCallback actionsCallback;

    /**
     * Receives the tapped view and the resource id of the row's item.
     */
    public interface ActionsCallback {
        void OnMenuActions(View v, Long resourceId);
        void OnRelationsInfo(View v, Long resourceId);
    }


    public FileListAdapter(Context context, ArrayList<FileListItem> items,
                           int layout, Boolean withCheckBoxes, int defaultColor, ActionsCallback actionsCallback) {
        super(context, items);
        this.mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layout = layout;
        this.withCheckBoxes = withCheckBoxes;
        this.defaultColor = defaultColor;
        this.actionsCallback = actionsCallback;

    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void setScrollStatus(boolean isScrolling) {
    }

    @Override
    public void scrollIdle(AbsListView view) {
    }

    @Override
    public View getView(final int pos, View inView, ViewGroup parent) {

        try {

            ViewHolder holder;

            if (inView != null && inView.getTag() != null) {
                holder = (ViewHolder) inView.getTag();
            } else {
                // Inflated without a parent; the lookups run only here, and later binds of this
                // view reuse the cached holder.
                inView = mInflater.inflate(layout, null);
                holder = new ViewHolder();

                holder.name = (TypefaceTextView) inView
                        .findViewById(R.id.txt_name);

                holder.description = (TypefaceTextView) inView
                        .findViewById(R.id.txt_description);

                holder.subtitle = (TypefaceTextView) inView
                        .findViewById(R.id.txt_subtitle);

                holder.type = (TypefaceTextView) inView
                        .findViewById(R.id.txt_type);

                holder.checkbox = (CheckBox) inView
                        .findViewById(R.id.cb_selected);

                holder.icon = (ImageView) inView.findViewById(R.id.iv_icon);
                holder.iconCorner = (ImageView) inView.findViewById(R.id.iv_icon_corner);
                holder.actions = (ImageView) inView
                        .findViewById(R.id.iv_actions);

                inView.setTag(holder);

            }

            FileListItem entity = items.get(pos);
            if (entity != null) {

                // The listeners below read the id from the holder when clicked, so a reused row
                // reports the item it shows now.
                holder.setResourceIdId(entity.getItemId());

                if (entity.getItemName() != null && !entity.getItemName().isEmpty()) {
                    holder.name.setText(entity.getItemName());
                    holder.name.setVisibility(View.VISIBLE);

                } else {
                    // INVISIBLE hides the name but keeps the space it takes in the row.
                    holder.name.setVisibility(View.INVISIBLE);
                }

                if (entity.getItemDescription() != null
                        && !entity.getItemDescription().isEmpty()) {
                    holder.description.setText(entity.getItemDescription().trim());
                    holder.description.setVisibility(View.VISIBLE);

                    if (actionsCallback != null) {
                        // A new listener, debounced by GROUP_DETAILS_TIME_BETWEEN_CLICKS, replaces
                        // the one from any earlier bind of this view.
                        holder.description
                                .setOnClickListener(new DebouncedOnClickListener(
                                        Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                                    @Override
                                    public void onDebouncedClick(View v) {
                                        onRelationsInfoClick(v, holder.getResourceId());
                                    }
                                });
                    }

                } else {
                    holder.description.setVisibility(View.INVISIBLE);
                }

                if (entity.getItemSubtitle() != null
                        && !entity.getItemSubtitle().isEmpty()) {
                    holder.subtitle.setText(entity.getItemSubtitle().trim());
                    holder.subtitle.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitle.setVisibility(View.INVISIBLE);
                }

                // Clears any tint left by an earlier bind; the tint is applied again below only
                // when the item has a type label.
                holder.icon.setColorFilter(0);

                // The badge is hidden first so that a reused row loses it unless its file type
                // matches one of the two cases below.
                holder.iconCorner.setVisibility(View.GONE);
                switch (entity.getItemFileType()) {
                    case File.TYPE_GOOGLE_DRIVE:
                        holder.iconCorner.setVisibility(View.VISIBLE);
                        Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_cloud_google_drive);
                        holder.iconCorner.setImageDrawable(icon);
                        break;
                    case 3:
                        holder.iconCorner.setVisibility(View.VISIBLE);
                        Drawable icon2 = ContextCompat.getDrawable(context, R.drawable.ic_cloud_one_drive);
                        holder.iconCorner.setImageDrawable(icon2);
                        break;
                    default:
                        break;
                }

                // A bitmap takes precedence over the resource id; the resource is used only when
                // it is non-zero and no bitmap is set.
                if (entity.getItemResourceId() != 0 && entity.getBitmap() == null) {
                    holder.icon.setImageResource(entity.getItemResourceId());
                }else if(entity.getBitmap() != null){
                    holder.icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    holder.icon.setImageBitmap(entity.getBitmap());
                }

                if (entity.getItemType() != null && !entity.getItemType().isEmpty()) {
                    holder.type.setText(entity.getItemType());
                    holder.type.setVisibility(View.VISIBLE);
                    // MULTIPLY scales the icon by the item color, so light icons take on that
                    // color.
                    holder.icon.setColorFilter(entity.getItemColor(), PorterDuff.Mode.MULTIPLY);
                } else {
                    holder.type.setVisibility(View.GONE);
                }

                // Thumbnails fill the icon by cropping; plain icons are scaled to fit inside it.
                if(entity.getShowingThumbnail()){
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }else{
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }

                if (defaultColor != 0) {
                    holder.actions.setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    holder.actions.setColorFilter(context.getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);
                }

                // Actions are hidden in checkbox mode and for read-only items, so only writable
                // rows outside checkbox mode show them.
                if (withCheckBoxes) {
                    holder.actions.setVisibility(View.GONE);
                } else {
                    holder.actions.setVisibility(View.VISIBLE);
                    if (entity.getItemReadOnly()) {
                        holder.actions.setVisibility(View.GONE);
                    }
                }

                // The listener depends on the visibility just set, so it is attached only to rows
                // whose actions button shows.
                if(holder.actions.getVisibility() == View.VISIBLE && actionsCallback != null){
                    holder.actions.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                        @Override
                        public void onDebouncedClick(View v) {
                            onMenuActionsClick(v,holder.getResourceId());
                        }
                    });
                }

                if (withCheckBoxes) {
                    // mutate() keeps the tint on this checkbox's background from reaching other
                    // views that share the drawable.
                    Drawable background = holder.checkbox.getBackground().mutate();
                    // The checked state is set on every bind, so a reused checkbox always matches
                    // its current item.
                    holder.checkbox.setChecked(entity.getItemIsSelected());
                    if (defaultColor != 0) {
                        background.setColorFilter(defaultColor,
                                PorterDuff.Mode.MULTIPLY);
                    } else {
                        background.setColorFilter(context.getResources().getColor(R.color.textcolor_red),
                                PorterDuff.Mode.MULTIPLY);
                    }
                    holder.checkbox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkbox.setVisibility(View.GONE);
                }

            }

        } catch (Exception e) {
            // Binding errors are printed and swallowed; the row is returned as far as it got.
            e.printStackTrace();
        }

        return inView;
    }

    @Override
    public int getScrollPosition(int section, int totalItemCount) {
        // Section indexes map one to one onto item positions.
        return section;
    }

    @Override
    public String getIndicatorForPosition(int childposition, int groupposition) {
        // Positions past the end get an empty indicator instead of an error.
        if (childposition < items.size()) {
            return items.get(childposition).getIndicator();
        } else {
            return "";
        }
    }

    public static class ViewHolder {

        TypefaceTextView name;
        TypefaceTextView description;
        TypefaceTextView subtitle;
        TypefaceTextView type;
        CheckBox checkbox;
        ImageView icon,
                iconCorner,
                actions;

        long resourceId;

        /**
         * Boxes the stored primitive id for the callback.
         */
        public Long getResourceId() {
            return resourceId;
        }

        public void setResourceIdId(long resourceId) {
            this.resourceId = resourceId;
        }

        public CheckBox getCheckbox() {
            return checkbox;
        }
    }

    /**
     * Does not refresh the list; the new color applies as rows are bound again.
     */
    public void setDefaultColor(int color) {
        this.defaultColor = color;
    }

    private void onMenuActionsClick(View v, Long id){
        // Only reached from listeners that are attached when actionsCallback is non-null.
        actionsCallback.OnMenuActions(v, id);
    }

    private void onRelationsInfoClick(View v, Long id){
        actionsCallback.OnRelationsInfo(v, id);
    }
}
