/*
 * Builds the rows of a navigation drawer list from DrawerItem entries, inflating a fresh row on
 * every getView call instead of reusing convertView. Each row gets its icon and title and is then
 * styled by the item's kind. Group rows show a point tinted with the item color. Evaluation-tool
 * and calendar-and-resources dropdown header rows show a down or right arrow according to two
 * expansion flags. Rows inside those sections get the inner height with a hidden point. The flags
 * change through setters that do not refresh the list, and while binding each item also receives
 * the screen position of its title.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {

    private final ArrayList<DrawerItem> navDrawerItems;
    private final Context context;
    /**
     * Expansion state of the calendar-and-resources header; getView reads it only to choose
     * between the down arrow (true) and the right arrow (false).
     */
    private Boolean showCalendarAndResources = false;
    private Boolean showEvaluationTools = false;

    public DrawerListAdapter(Context context, ArrayList<DrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            DrawerItem drawerItem = navDrawerItems.get(position);

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The passed convertView is overwritten, so every call inflates a new row and no row
            // view is reused; with a null parent the root's XML layout params are not applied.
            convertView = mInflater.inflate(R.layout.list_item_drawer, null);

            ViewHolder holder = new ViewHolder();
            holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
            holder.txtTitle = (TypefaceTextView) convertView.findViewById(R.id.title);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.imgDropdownArrow = (ImageView) convertView.findViewById(R.id.dropdown_arrow);
            holder.imgPoint = (ImageView) convertView.findViewById(R.id.point);

            convertView.setTag(holder);

            if (drawerItem != null) {
                // A negative icon value clears the image by setting resource 0 instead of looking
                // up a drawable.
                if (drawerItem.getIcon() >= 0) {
                    holder.imgIcon.setImageResource(drawerItem.getIcon());
                } else {
                    holder.imgIcon.setImageResource(0);
                }

                // These params objects are changed in place by the branches below and then set
                // again on their views further down, which is what makes the new height and
                // margins take effect.
                ViewGroup.LayoutParams params = holder.container.getLayoutParams();
                int drawerHeight = (int) context.getResources().getDimension(R.dimen.inner_item_drawer_height);

                RelativeLayout.LayoutParams paramsPoint = (RelativeLayout.LayoutParams) holder.imgPoint.getLayoutParams();
                int drawerMargin = (int) context.getResources().getDimension(R.dimen.inner_item_drawer_margin_left);
                int pointMargin = (int) context.getResources().getDimension(R.dimen.img_point_margin_right);


                if (drawerItem.isGroup()) {
                    holder.imgPoint.setVisibility(View.VISIBLE);

                    // mutate() gives this view its own drawable state, so the color filter does
                    // not tint other views that share the same background resource.
                    Drawable background = holder.imgPoint.getBackground().mutate();
                    background.setColorFilter(new PorterDuffColorFilter(drawerItem.getColor(),
                            PorterDuff.Mode.MULTIPLY));
                    holder.imgPoint.setBackground(background);
                    params.height = drawerHeight;
                    paramsPoint.setMargins(drawerMargin, 0, pointMargin, 0);
                } else if (drawerItem.isEvaluationToolDropdown()){

                    // The arrow points down while the evaluation tools section is shown and right
                    // while it is hidden; height and point margins keep their inflated values.
                    if(showEvaluationTools){
                        holder.imgDropdownArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.filled_arrow_down));
                    }else{
                        holder.imgDropdownArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.filled_arrow_right));
                    }

                    holder.imgDropdownArrow.setVisibility(View.VISIBLE);
                    holder.imgDropdownArrow.setColorFilter(context.getResources().getColor(R.color.additio_new_black),
                            PorterDuff.Mode.MULTIPLY);
                }else if (drawerItem.isCalendarAndResourcesDropdown()){

                    if(showCalendarAndResources){
                        holder.imgDropdownArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.filled_arrow_down));
                    }else{
                        holder.imgDropdownArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.filled_arrow_right));
                    }

                    holder.imgDropdownArrow.setVisibility(View.VISIBLE);
                    holder.imgDropdownArrow.setColorFilter(context.getResources().getColor(R.color.additio_new_black),
                            PorterDuff.Mode.MULTIPLY);
                } else if(drawerItem.isCalendarAndResources() || drawerItem.isEvaluationTool()) {
                    params.height = drawerHeight;
                    holder.imgPoint.setVisibility(View.INVISIBLE);
                    paramsPoint.setMargins(drawerMargin, 0, pointMargin, 0);
                }

                holder.txtTitle.setTextColor(context.getResources().getColor(R.color.additio_new_black));
                holder.txtTitle.setText(drawerItem.getTitle());
                holder.container.setLayoutParams(params);
                holder.imgPoint.setLayoutParams(paramsPoint);
                // Stores the title's screen position in the item. The row was just inflated and is
                // not yet attached, so the position is stored again each time the title is laid out.
                drawerItem.setPoint(holder.getItemPoint());
                final DrawerItem boundItem = drawerItem;
                final ViewHolder boundHolder = holder;
                holder.txtTitle.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Runs on every layout pass of the title, including moves that do not
                        // change its size, so the stored point follows the title on screen.
                        boundItem.setPoint(boundHolder.getItemPoint());
                    }
                });
            }

        } catch (Exception e) {
            // Any binding error is printed and swallowed; the row is returned as far as it was
            // bound, or the original convertView if the failure came before inflation.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Does not call notifyDataSetChanged, so the list must be refreshed for the arrow to change.
     */
    public void setShowEvaluationTools(Boolean showEvaluationTools){
        this.showEvaluationTools = showEvaluationTools;
    }

    public Boolean getShowEvaluationTools(){
        return this.showEvaluationTools;
    }

    public void setShowCalendarAndResources(Boolean showCalendarAndResources){
        this.showCalendarAndResources = showCalendarAndResources;
    }

    public Boolean getShowCalendarAndResources(){
        return this.showCalendarAndResources;
    }

    public static class ViewHolder{
        RelativeLayout container;
        TypefaceTextView txtTitle;
        ImageView imgIcon, imgDropdownArrow, imgPoint;

        /**
         * Reads the title's top-left corner in screen coordinates at the moment of the call.
         */
        Point getItemPoint() {
            int[] location = new int[2];
            txtTitle.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];

            return new Point(x, y);

        }
    }

}
