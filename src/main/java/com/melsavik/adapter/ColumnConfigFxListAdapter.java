/*
 * Binds ColumnConfigFxListItem entries to rows that show a title, optional subtitle, group color
 * swatch, a calculated or category icon, an optional percent value and an optional delete button.
 * Display options are held in fields set through setters: fx mode, percent visibility, delete
 * visibility and delete listener. The percent and delete visibility are applied only when a row is
 * inflated, so they must be set before the list first creates its views. Tapping a percent value
 * opens a numeric entry dialog targeted at the parent fragment with the row position. Deletion is
 * handled by an outside listener that reads the position from the button tag.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.custom.SwipeListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.MarkTypeOpenTypeDlgFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ColumnConfigFxListAdapter extends AbstractListAdapter {

	private final LayoutInflater mInflater;
	private final ArrayList<ColumnConfigFxListItem> mItems;
	private final int mLayout;
	/**
	 * Percent values are shown and editable only when this is true and mFxMode is 2 or 6.
	 */
	private boolean mAsPercentVisible = false;
	private boolean mDeleteButtonVisible = false;
	private View.OnClickListener mDeleteOnClickListener;
	/**
	 * Compared only against 2 and 6, which enable the percent column together with
	 * mAsPercentVisible.
	 */
	private int mFxMode = 0;
	
	/**
	 * Target of the percent dialog; while null, tapping the percent value does nothing.
	 */
	private Fragment mParentFragment;

	/**
	 * Shared formatter with at most two decimals, e.g. 33.333 shows as "33.33" and 50.0 as "50".
	 */
	private final DecimalFormat mDecimalFormat;
	
	public ColumnConfigFxListAdapter(Context context, ArrayList<ColumnConfigFxListItem> items, int layout) {
		super(context);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mItems = items;
		mLayout = layout;
		
		mDecimalFormat = new DecimalFormat("0.##");
	}

	@Override
	public ArrayList<ColumnConfigFxListItem> getItems() {
		return mItems;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int i) {
		// Returns the position itself, boxed as an Integer, rather than the list entry; callers
		// wanting the item must use getItems().
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {

			final ViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate((mLayout), null);

				holder = new ViewHolder();
				holder.llContent = (LinearLayout) convertView.findViewById(R.id.ll_item_content);
				holder.title = (TypefaceTextView) convertView.findViewById(R.id.tv_title);
				holder.subtitle = (TypefaceTextView) convertView.findViewById(R.id.tv_subtitle);
				holder.viewColor = convertView.findViewById(R.id.view_group_color);
				holder.ivCalculated = (ImageView) convertView.findViewById(R.id.iv_calculated);
				holder.ivCategory = (ImageView) convertView.findViewById(R.id.iv_category);
				holder.rlAsPercent = (RelativeLayout) convertView.findViewById(R.id.rl_as_percent);
				// the percent column is shown only for fx modes 2 and 6
				holder.rlAsPercent.setVisibility((mAsPercentVisible && (
						2 == mFxMode || 6 == mFxMode
					)) ? View.VISIBLE : View.GONE);
				holder.tvAsPercentValue = (TypefaceTextView) convertView.findViewById(R.id.tv_as_percent_value);
				holder.delete = (Button) convertView.findViewById(R.id.btn_delete);
				holder.delete.setVisibility(mDeleteButtonVisible ? View.VISIBLE : View.GONE);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Unlike the color range adapter, this one also works inside an ordinary list, calling
			// recycle only for a SwipeListView parent.
			if (parent instanceof SwipeListView) {
				((SwipeListView) parent).recycle(convertView, position);
			}

			final ColumnConfigFxListItem item = mItems.get(position);
			if (item != null) {
				holder.id = item.getId();
				holder.title.setText(item.getTitle());
				holder.title.setTextColor(item.getColor());
				
				if ((item.getSubtitle() != null) && !item.getSubtitle().isEmpty()) {
					holder.subtitle.setVisibility(View.VISIBLE);
					holder.subtitle.setText(item.getSubtitle());
					holder.subtitle.setTextColor(item.getColor());
				} else {
					holder.subtitle.setVisibility(View.GONE);
				}
				
				// Entries already selected get the disabled color on the swatch while the title
				// keeps the item color.
				if(item.isAlreadySelected()){
					holder.viewColor.setBackgroundColor(context.getResources().getColor(R.color.disabled_color));
				}else{
					holder.viewColor.setBackgroundColor(item.getColor());
				}

				// Both icons are hidden first so a recycled row never keeps an icon from its
				// previous item.
				holder.ivCalculated.setVisibility(View.GONE);
				holder.ivCategory.setVisibility(View.GONE);
				
				// A null calculated or category flag counts as false; category columns show an
				// open or closed folder by their folded state, other calculated columns the
				// calculated icon, each tinted with the item color.
				if ((item.getIsCalculated() != null) && item.getIsCalculated()) {
					if ((item.getCategory() != null) && item.getCategory()) {
						if (item.getColumnConfig().isFolded()) {
							holder.ivCategory.setImageResource(R.drawable.ic_folder);
						} else {
							holder.ivCategory.setImageResource(R.drawable.ic_folder_open);
						}
						holder.ivCategory.setVisibility(View.VISIBLE);
						holder.ivCategory.setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
					} else {
						holder.ivCalculated.setVisibility(View.VISIBLE);
						holder.ivCalculated.setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
					}	
				}
				
				// Nesting indent is applied only when no delete listener is set: padding is the
				// dimension times the level, e.g. 16 px with level 2 gives 32 px. With a listener
				// set, the padding is left as it was.
				if (mDeleteOnClickListener == null) {
					float nestingPadding = context.getResources().getDimension(R.dimen.list_item_category_column_nesting_padding);
					float width = nestingPadding*item.getLevel();
					holder.llContent.setPadding((int)width, 0, 0, 0);
				}
				
				if (mAsPercentVisible && (
						2 == mFxMode || 6 == mFxMode
					)) {
					// A null percent shows as an empty string instead of a number.
					holder.tvAsPercentValue.setText((item.getAsPercent() != null) ? mDecimalFormat.format(item.getAsPercent()) : "");
					holder.tvAsPercentValue.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (mParentFragment != null) {
	
								Bundle args = new Bundle();
								args.putInt("position", position);
								
								// Request code 63 identifies the percent dialog's result to the
								// parent fragment, and the position argument tells it which row to
								// update.
								DialogFragment dlgFragmentMarkType = MarkTypeOpenTypeDlgFragment.newInstance(args, item.getAsPercent());
								dlgFragmentMarkType.setTargetFragment(mParentFragment, 63);
							    
							    dlgFragmentMarkType.show(mParentFragment.getFragmentManager(), "MarkTypeOpenTypeDlgFragment");
							}
						}
					});
				}
				
				// The delete listener is shared by all rows and finds the row through this tag;
				// when it is null, taps on the button do nothing.
				holder.delete.setTag(position);
				holder.delete.setOnClickListener(mDeleteOnClickListener);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return (convertView);
	}

	@Override
	public void scrollIdle(AbsListView listview) {

	}

	@Override
	public void setScrollStatus(boolean bolValue) {

	}

	/**
	 * Read during binding, so calling notifyDataSetChanged afterwards rebinds percent text and
	 * listeners, but not the percent column visibility of rows already inflated.
	 */
	public void setFxMode(int fxMode) {

		mFxMode = fxMode;
	}

	/**
	 * Caches a row's child views on its tag; id is refreshed on each bind from the item.
	 */
	public static class ViewHolder {
		Long id;

		LinearLayout llContent;
		TypefaceTextView title;
		TypefaceTextView subtitle;
		View viewColor;
		ImageView ivCalculated;
		ImageView ivCategory;
		RelativeLayout rlAsPercent;
		TypefaceTextView tvAsPercentValue;
		Button delete;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}
	}

	/**
	 * Unboxes the argument, so passing null throws a NullPointerException.
	 */
	public void setAsPercentVisible(Boolean visible) {
		
		mAsPercentVisible = visible;
	}

	public void setParentFragment(Fragment parentFragment) {
		mParentFragment = parentFragment;
	}
	
	/**
	 * Applied only to rows inflated after the call; also unboxes its argument.
	 */
	public void setDeleteButtonVisible(Boolean visible) {
		mDeleteButtonVisible = visible;
	}

	public void setDeleteOnClickListener(View.OnClickListener listener) {
		mDeleteOnClickListener = listener;
	}
}
