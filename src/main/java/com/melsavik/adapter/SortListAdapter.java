/*
 * Lists sortable items, drawing each row's title, color bar and optional highlight, shared, folder
 * and drawer icons from a SortListItem. Rows are recycled through a ViewHolder kept in the view's
 * tag. Item ids map to the index each item had when the adapter was built, so getItemId follows an
 * item rather than its current position. A single flag set by setEnabled enables or disables every
 * row at once.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SortListAdapter extends AbstractListAdapter {

	public static class ViewHolder {
		Long eventId;
		TypefaceTextView title;
		ColorStateList titleColors;
        View viewGroupColor;
        ImageView highlighted;
		RelativeLayout shared;
		ImageView folder;
		ImageView btnDrawer;

        public Long getEventId() {
            return eventId;
        }

        public void setEventId(Long id) {
            this.eventId = id;
        }
	}

	private final int layout;
	private final LayoutInflater mInflater;
    private final ArrayList<SortListItem> items;
	/**
	 * Filled in the constructor and not updated anywhere in this class afterwards; if two items
	 * share an id, the later index wins.
	 */
	HashMap<Long, Integer> mIdMap = new HashMap<Long, Integer>();

    public View.OnClickListener listener;
	private boolean isEnabled = true;
	final int INVALID_ID = -1;

	public SortListAdapter(Context context, ArrayList<SortListItem> objects, int layout) {
			super(context);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = objects;
			this.layout = layout;
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i).getId(), i);
			}
	}

    @Override
    public ArrayList<SortListItem> getItems() {
        return items;
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position).getId();
	}

	@Override
	public long getItemId(int position) {
		// Returns the construction-time index of the id now at this position: ids 10, 20 and 30
		// map to 0, 1 and 2, so after the list becomes 30, 10, 20, getItemId(0) returns 2.
		// Positions below 0, or at or above the map size, give INVALID_ID.
		if (position < 0 || position >= mIdMap.size()) {
			return INVALID_ID;
		}
		Object item = getItem(position);
		return mIdMap.get(item);
	}

	@Override
	public boolean isEnabled(int position) {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try {
			ViewHolder holder;
			if (convertView != null && convertView.getTag() != null) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				view = mInflater.inflate(layout, null);
				holder = new ViewHolder();
				holder.title = (TypefaceTextView) view.findViewById(R.id.txt_title);
				// The layout's own text colors are saved so a recycled row can get them back when
				// its item has no color.
				holder.titleColors = holder.title.getTextColors();
                holder.viewGroupColor = view.findViewById(R.id.view_group_color);
                holder.highlighted = (ImageView) view.findViewById(R.id.iv_highlighted);
				holder.shared = (RelativeLayout) view.findViewById(R.id.rl_shared);
				holder.folder = (ImageView) view.findViewById(R.id.iv_folder_icon);
				holder.btnDrawer = (ImageView) view.findViewById(R.id.iv_drawer);
				view.setTag(holder);
			}
			SortListItem item = items.get(position);
			if (item != null) {
                holder.setEventId(item.getId());
                holder.title.setText(item.getTitle());

				// A color of 0 means no color, so the title and the color bar get the layout's
				// own look back.
				if(item.getColor()!=0) {
                    holder.title.setTextColor(item.getColor());
                    holder.viewGroupColor.setBackgroundColor(item.getColor());
                }else{
                    holder.title.setTextColor(holder.titleColors);
                    holder.viewGroupColor.setBackground(null);
                }
                // A null flag counts as false; a hidden highlight icon stays INVISIBLE and keeps
                // its space, while a hidden shared view is GONE and collapses.
                holder.highlighted.setVisibility(item.getHighlighted() != null && item.getHighlighted() ? View.VISIBLE : View.INVISIBLE);
				holder.shared.setVisibility(item.getShared() != null && item.getShared() ? View.VISIBLE : View.GONE);

				if(item.getShowBtnDrawer()){
					holder.btnDrawer.setVisibility(View.VISIBLE);
					// The drawer icon is tinted with the item color, or with a gray when the item
					// has none.
					if(item.getColor()!=0) {
						holder.btnDrawer.setColorFilter(new PorterDuffColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY));
					}else{
						holder.btnDrawer.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.gray_additio), PorterDuff.Mode.MULTIPLY));
					}
				}else{
					holder.btnDrawer.setVisibility(View.GONE);
				}

				if(item.getFolder() != null && item.getFolder()){
					holder.folder.setVisibility(View.VISIBLE);
					holder.folder.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.additio_new_black), PorterDuff.Mode.MULTIPLY));
					// Folders get a tinted folder icon and a half-transparent color bar; other
					// rows reset alpha to 1 so a recycled view does not keep the faded bar.
					holder.viewGroupColor.setAlpha(0.5f);
				}else{
					holder.folder.setVisibility(View.GONE);
					holder.viewGroupColor.setAlpha(1f);
				}
			}
			return view;
		} catch (Exception e) {
			e.printStackTrace();
			return view;
		}
	}

	@Override
	public void scrollIdle(AbsListView view) {
		// Hacer nada
	}

	@Override
	public void setScrollStatus(boolean scrollStatus) {
		// NADA
	}
}
