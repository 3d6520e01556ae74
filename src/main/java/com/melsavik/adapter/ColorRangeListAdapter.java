/*
 * Binds a list of editable color ranges to swipeable rows, one row per ColorRange, each showing a
 * from value, a to value, two inclusion checkboxes, a color swatch and a delete button. Edits to
 * the bounds or the color open a dialog targeted at the fragment given through setDialogFragment,
 * passing the row position so the fragment can apply the result. Checkbox changes are written
 * straight into the bound ColorRange. Deletion is delegated to the ISwipeActions callback given at
 * construction. The fragment and the checkbox tint can be set after construction and take effect
 * on the next bind.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.SwipeListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.ColorPickerDlgFragment;
import com.melsavik.dialog.MarkTypeOpenTypeDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.model.ColorRange;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ColorRangeListAdapter extends AbstractListAdapter {

	/**
	 * Public but never read by this adapter.
	 */
	public View.OnClickListener listener;
	/**
	 * Target for every dialog opened from a row; while it is null, taps on values and the swatch
	 * do nothing.
	 */
	private DialogFragment dialogFragmentParent;	

	/**
	 * Same list instance the caller passed in, not a copy, so checkbox edits land in the caller's
	 * ColorRange objects.
	 */
	private final ArrayList<ColorRange> items;

	private final LayoutInflater mInflater;

	private final ISwipeActions swipeActions;

	private int layout;

	/**
	 * Tint for both checkbox backgrounds; starts as the additio_red resource and can be replaced
	 * through setColor before the next bind.
	 */
	private Integer mColor;

	public void setDialogFragment(DialogFragment dialogFragmentParent) {
		this.dialogFragmentParent = dialogFragmentParent;
	}

	public ColorRangeListAdapter(Context context, ArrayList<ColorRange> list, int layout, ISwipeActions swipeActions) {
		super(context);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		items = list;
		this.layout = layout;
		this.swipeActions = swipeActions;
		
		mColor = context.getResources().getColor(R.color.additio_red);
		
	}

	@Override
	public ArrayList<ColorRange> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids are not stable across inserts or deletes.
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
			// A view without a holder tag is treated as new and inflated again rather than reused.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate((layout), null);

				holder = new ViewHolder();
				holder.setFromValue((TypefaceTextView) convertView.findViewById(R.id.tv_from_value));
				holder.setToValue((TypefaceTextView) convertView.findViewById(R.id.tv_to_value));
				holder.setFromIncluded((CheckBox) convertView.findViewById(R.id.cb_from_included));
				holder.setToIncluded((CheckBox) convertView.findViewById(R.id.cb_to_included));
				holder.setColor(convertView.findViewById(R.id.v_color));
				holder.delete = (Button) convertView.findViewById(R.id.btn_delete);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			((SwipeListView) parent).recycle(convertView, position);

			// The remaining steps bind every widget again on each call, because the holder may
			// come from a row that showed another item.
			final ColorRange item = items.get(position);
			if (item != null) {
				// "0.##" keeps at most two decimals and drops trailing zeros: 10.0 shows as "10",
				// 7.5 as "7.5", 3.456 as "3.46".
				DecimalFormat format = new DecimalFormat("0.##");
				
				// A null bound gives null text, so the field shows empty.
				holder.getFromValue().setText(item.getFromValue() != null ? format.format(item.getFromValue()) : null);
				holder.getToValue().setText(item.getToValue() != null ? format.format(item.getToValue()) : null);
				holder.getFromValue().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (dialogFragmentParent != null) {
							Bundle args = new Bundle();
							args.putInt("position", position);
							
							// The dialog starts from the current from value; request code 55 lets
							// the target fragment tell a from-value result from a to-value result
							// (56).
							DialogFragment dlgFragmentMarkType = MarkTypeOpenTypeDlgFragment.newInstance(args, item.getFromValue());
							dlgFragmentMarkType.setTargetFragment(dialogFragmentParent, 55);
						    
						    dlgFragmentMarkType.show(dialogFragmentParent.getFragmentManager(), "MarkTypeOpenTypeDlgFragment");
						}	
					}
				});
				holder.getToValue().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (dialogFragmentParent != null) {
							Bundle args = new Bundle();
							args.putInt("position", position);
							
							DialogFragment dlgFragmentMarkType = MarkTypeOpenTypeDlgFragment.newInstance(args, item.getToValue());
							dlgFragmentMarkType.setTargetFragment(dialogFragmentParent, 56);
						    
						    dlgFragmentMarkType.show(dialogFragmentParent.getFragmentManager(), "MarkTypeOpenTypeDlgFragment");
						}	
					}
				});
				
				// Listeners are cleared before setChecked so that setting the state for this item
				// does not fire the previous item's listener and write into the wrong ColorRange.
				holder.getFromIncluded().setOnCheckedChangeListener(null);
				holder.getToIncluded().setOnCheckedChangeListener(null);
				// A null inclusion flag is shown as unchecked.
				holder.getFromIncluded().setChecked(item.getFromIncluded() != null ? item.getFromIncluded() : false);
				holder.getToIncluded().setChecked(item.getToIncluded() != null ? item.getToIncluded() : false);
				// mutate() gives this checkbox its own drawable state so the color filter is not
				// shared through the common background resource.
				holder.getFromIncluded().getBackground().mutate().setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
				holder.getToIncluded().getBackground().mutate().setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
				
				holder.getFromIncluded().setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton checkBox, boolean value) {
						item.setFromIncluded(value);
					}
				});
				holder.getToIncluded().setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton checkBox, boolean value) {
						item.setToIncluded(value);
					}
				});
				
				// With no color on the item the swatch background is left untouched.
				if (item.getColor() != null) {
					holder.getColor().setBackgroundColor(item.getRGBColor());
				}
				holder.getColor().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (dialogFragmentParent != null) {
							Bundle args = new Bundle();
							args.putInt("position", position);
							
							// The palette offered depends on whether the range colors the
							// background or the text; request code 15 marks the result as a color
							// pick.
							DialogFragment dlgFrag = ColorPickerDlgFragment.newInstance(args, 
									item.getIsBackgroundColor()?Constants.COLORS_RANGE_BACKGROUND:Constants.COLORS_RANGE_TEXT);
							dlgFrag.setTargetFragment(dialogFragmentParent, 15);
						    
						    dlgFrag.show(dialogFragmentParent.getFragmentManager(), "ColorPicker");
						}
					}
				});
				
				
				// The position is stored on the button and read back on click, so the handler uses
				// the position of the last bind.
				holder.delete.setTag(position);
				holder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						deleteItem((Integer) view.getTag());
					}
				});
			}

		}
		catch(Exception ex){
			// Any failure while binding is only printed; the row is still returned, possibly
			// partly filled.
			ex.printStackTrace();
		}

		return (convertView);
	}

	/**
	 * Forwards to the swipe callback; any exception it throws is printed and swallowed.
	 */
	public void deleteItem(int position)
	{
		try
		{
			swipeActions.onDeletedItem(position);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}	
	}

	@Override
	public void scrollIdle(AbsListView listview) {
		
	}

	@Override
	public void setScrollStatus(boolean bolValue) {
		
	}

	/**
	 * Caches the row's child views on the row tag so findViewById runs only when a row is
	 * inflated; id is never set by this adapter.
	 */
	public static class ViewHolder {

		Long id;
		TypefaceTextView fromValue;
		TypefaceTextView toValue;
		CheckBox fromIncluded;
		CheckBox toIncluded;
		View color;
		Button delete;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public TypefaceTextView getFromValue() {
			return fromValue;
		}

		public void setFromValue(TypefaceTextView fromValue) {
			this.fromValue = fromValue;
		}

		public TypefaceTextView getToValue() {
			return toValue;
		}

		public void setToValue(TypefaceTextView toValue) {
			this.toValue = toValue;
		}

		public CheckBox getFromIncluded() {
			return fromIncluded;
		}

		public void setFromIncluded(CheckBox fromIncluded) {
			this.fromIncluded = fromIncluded;
		}

		public CheckBox getToIncluded() {
			return toIncluded;
		}

		public void setToIncluded(CheckBox toIncluded) {
			this.toIncluded = toIncluded;
		}
		
		public View getColor() {
			return color;
		}

		public void setColor(View color) {
			this.color = color;
		}

	}

	/**
	 * Implemented by the owner to remove the item at the given position; the adapter does not
	 * change its list itself.
	 */
	public interface ISwipeActions {
		public void onDeletedItem(int position);
	}

	/**
	 * Affects checkbox tint only on rows bound after the call.
	 */
	public void setColor(Integer color) {
		mColor = color;
	} 

}
