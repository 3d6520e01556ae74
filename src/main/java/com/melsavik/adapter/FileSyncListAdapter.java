/*
 * Lists files being transferred, showing their name, size, type label, icon or thumbnail, an
 * action button and a progress bar. getView reuses tagged rows and binds each field again for
 * every item. It stores the item id in the holder, so a debounced button tap reports it through
 * onPlayClick to ActionsCallback.OnPlay. The button image and enabled state follow the item's
 * TransferState from the AWS S3 transfer utility. notifyDataSetChanged(newItems) swaps in a new
 * list before refreshing.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.util.ArrayList;

public class FileSyncListAdapter extends AbstractListAdapter {

    private final LayoutInflater mInflater;

    /**
     * Not final, because notifyDataSetChanged(newItems) replaces it.
     */
    private  ArrayList<FileSyncListItem> items;

    private final int layout;

    private final ActionsCallback actionsCallback;

    public View.OnClickListener listener;

    public static class ViewHolder {

        TypefaceTextView name;

        TypefaceTextView size;

        TypefaceTextView type;

        ImageView icon;

        ImageView play;

        ProgressBar progressBar;

        /**
         * Id of the item currently bound to this row; the click listener reads it when the button
         * is tapped.
         */
        long resourceId;

        public Long getResourceId() {
            return resourceId;
        }

        public void setResourceIdId(long resourceId) {
            this.resourceId = resourceId;
        }
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public boolean isEnabled(int position) {

        // Rows themselves are disabled; only the button inside each row reacts.
        return false;
    }

    @Override
    public void scrollIdle(AbsListView listView) {

    }

    public FileSyncListAdapter(Context context, ArrayList<FileSyncListItem> items, int layout, ActionsCallback actionsCallback) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.layout = layout;
        this.actionsCallback = actionsCallback;
    }

    @Override
    public void setScrollStatus(boolean scrollStatus) {

    }

    @Override
    public ArrayList<FileSyncListItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return position;
    }

    private void onPlayClick(View v, Long resourceid) {

        actionsCallback.OnPlay(v, resourceid);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        try {

            if (convertView != null && convertView.getTag() != null) {

                holder = (ViewHolder) convertView.getTag();

            } else {

                convertView = mInflater.inflate(layout, null);

                holder = new ViewHolder();

                holder.name = (TypefaceTextView) convertView.findViewById(R.id.txt_name);
                holder.size = (TypefaceTextView) convertView.findViewById(R.id.txt_size);

                holder.type = (TypefaceTextView) convertView.findViewById(R.id.txt_type);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);

                holder.play = (ImageView) convertView.findViewById(R.id.iv_play);

                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar_transfer);

                convertView.setTag(holder);
            }

            FileSyncListItem item = items.get(position);

            if (item != null) {

                //resourceId
                holder.resourceId = item.getItemId();

                //name
                if (item.getItemName() != null && !item.getItemName().isEmpty()) {
                    holder.name.setText(item.getItemName());
                    holder.name.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the space of an empty name, so the layout does not shift.
                    holder.name.setVisibility(View.INVISIBLE);
                }

                //size
                if (item.getItemSizeString() != null && !item.getItemSizeString().isEmpty()) {
                    holder.size.setText(item.getItemSizeString().trim());
                    holder.size.setVisibility(View.VISIBLE);
                } else {
                    holder.size.setVisibility(View.INVISIBLE);
                }

                //iv
                holder.icon.setColorFilter(0);

                //image type
                if (item.getShowingThumbnail()) {
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                }
                //Thumb drawableRes
                if (item.getItemResourceId() != 0 && item.getBitmap() == null) {
                    // The resource icon is used only when the item has no bitmap; a bitmap always
                    // wins when present.
                    holder.icon.setImageResource(item.getItemResourceId());
                } else if (item.getBitmap() != null) {
                    // The bitmap is drawn on a software layer.
                    holder.icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    holder.icon.setImageBitmap(item.getBitmap());
                }

                //type
                if (item.getItemType() != null && !item.getItemType().isEmpty()) {

                    holder.type.setText(item.getItemType());
                    holder.type.setVisibility(View.VISIBLE);

                    holder.icon.setColorFilter(item.getItemColor(), PorterDuff.Mode.MULTIPLY);
                } else {
                    holder.type.setVisibility(View.GONE);

                }


                // Final copy for the anonymous listener; a new listener is set on each bind and
                // replaces the old one.
                final ViewHolder clickHolder = holder;
                // Debounced with the group-details interval, so quick repeated taps give one
                // callback.
                holder.play.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                    @Override
                    public void onDebouncedClick(View v) {

                        onPlayClick(v, clickHolder.getResourceId());
                    }
                });


                // Finished transfers show the completed image with the button disabled. Any other
                // state sets the button visible and enabled: pause for IN_PROGRESS, download for
                // all the rest.
                if (item.getTransferState() == TransferState.COMPLETED) {

                    holder.play.setImageResource(R.drawable.btn_file_completed);

                    holder.play.setEnabled(false);

                } else if (item.getTransferState() == TransferState.IN_PROGRESS) {

                    holder.play.setVisibility(View.VISIBLE);

                    holder.play.setImageResource(R.drawable.btn_file_pause);

                    holder.play.setEnabled(true);

                } else {

                    holder.play.setVisibility(View.VISIBLE);

                    holder.play.setImageResource(R.drawable.btn_file_download);

                    holder.play.setEnabled(true);
                }

                holder.progressBar.setMax(100);



                // Progress is read as a fraction and scaled to the 0 to 100 range; the cast
                // truncates, so 0.375 becomes 37.
                holder.progressBar.setProgress((int)(item.getProgress() * 100.0));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return convertView;
    }

    /**
     * Replaces the backing list and then refreshes the list through the base adapter.
     */
    public void notifyDataSetChanged(ArrayList<FileSyncListItem> newItems) {

        this.items = newItems;

        super.notifyDataSetChanged();
    }

    public interface ActionsCallback {
        void OnPlay(View v, Long resourceid);
    }
}
