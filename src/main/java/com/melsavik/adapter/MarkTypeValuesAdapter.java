/*
 * An editable list of the MarkTypeValue models of one mark type. Each row has a name field or an
 * icon picker, a numeric value field and a delete button. Typed text is written back into the
 * items list by CustomTextWatcher, which finds its row through the position stored in the edited
 * view's tag. Icon taps go to IconClickListener and delete taps go to ISwipeActions, each with
 * that same position. setMarkType must be called before any row is bound, because getView reads
 * mMarkType. The parent view must be a SwipeListView, since each bound row is passed to its
 * recycle method.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavik.additio.R;
import com.melsavik.custom.SwipeListView;
import com.melsavik.helper.Helper;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MarkTypeValuesAdapter extends AbstractListAdapter {

	public View.OnClickListener				listener;
	private final LayoutInflater			mInflater;
	/**
	 * The models are edited in place as the user types, so the caller's list holds the edits
	 * without any save step.
	 */
	private final ArrayList<MarkTypeValue>	items;
	private final int						layout;
	private final IconClickListener mIconClickListener;
	/**
	 * Until setMarkType is called this is null, and every getView call then fails inside its try
	 * block, returning a view that is not bound.
	 */
	private MarkType mMarkType;
	private final ISwipeActions swipeActions;

	public MarkTypeValuesAdapter(Context context, ArrayList<MarkTypeValue> objects, int layout, IconClickListener iconClickListener, ISwipeActions swipeActions) {

		super(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = objects;
		this.layout = layout;
		this.mIconClickListener = iconClickListener;
		this.swipeActions = swipeActions;
	}

	@Override
	public ArrayList<MarkTypeValue> getItems() {

		return items;
	}

	@Override
	public boolean isEnabled(int position) {

		return true;
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {

		// Unlike the sibling adapters, this returns the model itself.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public void setScrollStatus(boolean isScrolling) {

	}

	@Override
	public void scrollIdle(AbsListView view) {

	}

	/**
	 * Rellena la vista para la grilla.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder item = null;

		try {
			if (convertView != null && convertView.getTag() != null) {
				item = (ViewHolder) convertView.getTag();
			} else {
				vi = mInflater.inflate(layout, null);
				item = new ViewHolder();

				item.name = (EditText) vi.findViewById(R.id.et_name);
				// Each watcher is attached once, when its view is inflated, and reads the position
				// from the view's tag each time it fires, so after recycling it writes to the row
				// the view currently shows.
				item.name.addTextChangedListener(new CustomTextWatcher(item.name));
				item.iconLayout = (FrameLayout) vi.findViewById(R.id.layout_icon);

				item.icon = (ImageView) vi.findViewById(R.id.iv_icon);
				item.iconHint = (TextView) vi.findViewById(R.id.txt_icon_hint);
				item.value = (EditText) vi.findViewById(R.id.et_value);
				item.value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				item.value.addTextChangedListener(new CustomTextWatcher(item.value));
				item.delete = (Button) vi.findViewById(R.id.btn_delete);
				// The position is read from the button's tag at click time; each bind sets that
				// tag.
				item.delete.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int position = (int) v.getTag();
								MarkTypeValuesAdapter.this.deleteItem(position);
							}
						});

				vi.setTag(item);
			}

			((SwipeListView) parent).recycle(vi, position);

			MarkTypeValue row = items.get(position);
			if (row != null) {
				item.setId(row.getId());

				// Attendance mark types always show both the name field and the icon picker.
				if(mMarkType.isAttendance()){
					item.name.setVisibility(View.VISIBLE);
					// The tag is set before setText, because setText fires the watcher, which
					// needs the current position to write into the matching row.
					item.name.setTag(position);
					item.name.setText(row.getName());

					item.iconLayout.setVisibility(View.VISIBLE);
					item.iconLayout.setTag(position);
					// A new click listener is attached on each bind; it reads the position from
					// the tag at tap time.
					item.iconLayout.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (mIconClickListener != null) {
										int position = (int) v.getTag();
										mIconClickListener.onIconClick(position);
									}
								}
							});
					if (!row.getIconImage().isEmpty()) {
						Resources res = context.getResources();
						int resId = res.getIdentifier(row.getIconImage(), "drawable", context.getPackageName());
						if (resId > 0) {
							item.icon.setImageDrawable(res.getDrawable(resId));
							// The icon view's tag holds the resolved drawable name, or "" when the
							// row has no icon.
							item.icon.setTag(row.getIconImage());
							item.iconHint.setVisibility(View.GONE);
						} else {
							item.icon.setImageDrawable(null);
						}
					} else {
						item.iconHint.setVisibility(View.VISIBLE);
						item.icon.setImageDrawable(null);
						item.icon.setTag("");
					}
				} else {
					// As in the attendance branch, the tag is set before any setText so the
					// watcher writes to this row.
					item.name.setTag(position);
					if (row.getName() != null) {
						item.name.setVisibility(View.VISIBLE);
						item.iconLayout.setVisibility(View.GONE);
						item.name.setText(row.getName());
					} else {
						item.name.setText(null);
					}

					// A non-null icon name takes priority: the name field is hidden and the icon
					// picker is shown, even if a name was displayed just above.
					if (row.getIconImage() != null) {
						item.name.setVisibility(View.GONE);
						item.iconLayout.setVisibility(View.VISIBLE);
						item.iconLayout.setTag(position);
						item.iconLayout.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (mIconClickListener != null) {
											int position = (int) v.getTag();
											mIconClickListener.onIconClick(position);
										}
									}
								});
						if (!row.getIconImage().isEmpty()) {
							Resources res = context.getResources();
							int resId = res.getIdentifier(row.getIconImage(), "drawable", context.getPackageName());
							if (resId > 0) {
								item.icon.setImageDrawable(res.getDrawable(resId));
								item.icon.setTag(row.getIconImage());
								item.iconHint.setVisibility(View.GONE);
							} else {
								item.icon.setImageDrawable(null);
							}
						} else {
							item.iconHint.setVisibility(View.VISIBLE);
							item.icon.setImageDrawable(null);
							item.icon.setTag("");
						}
					}
			}


				// The tag is set before setText for the same reason as the name field, since
				// formatting a stored number fires the value watcher too.
				item.value.setTag(position);
				if (row.getNumericValue() != null) {
					// The number is shown with at most two decimals, for example 3.456 as "3.46".
					// The watcher then parses that text back into the model, so the stored value
					// can change to the rounded value.
					DecimalFormat format = new DecimalFormat("0.##");
					item.value.setText(row.getNumericValue() != null ? format.format(row.getNumericValue()) : null);

				} else {
					item.value.setText(null);
				}

				// Keeps the delete button's tag in step with the row the recycled view now shows.
				item.delete.setTag(position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return vi;
	}

	/**
	 * Only forwards the position to the callback, which must remove the item and refresh the list;
	 * the adapter changes nothing itself.
	 */
	public void deleteItem(int position) {

		swipeActions.onDeletedItem(position);
	}

	public static class ViewHolder {
		EditText				name;
		FrameLayout 			iconLayout;
		EditText				value;
		Long					id;
		ImageView				icon;
		TextView				iconHint;
		Button					delete;

		public Long getId() {

			return id;
		}

		public void setId(Long id) {

			this.id = id;
		}

		/**
		 * setText triggers the field's watcher, so this also writes into the model at the position
		 * held in the field's tag.
		 */
		public void setNameText(String s) {
			this.name.setText(s);
		}

		public void setValueText(String s) {
			this.value.setText(s);
		}
	}

	public void setMarkType(MarkType markType){
		this.mMarkType = markType;
	}

	/**
	 * One instance is attached to each editable field, and it copies text changes into the
	 * MarkTypeValue at the position stored in that field's tag.
	 */
	private class CustomTextWatcher implements TextWatcher {

		private final View view;

		public CustomTextWatcher(View view) {
			this.view = view;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		public void afterTextChanged(Editable s) {

			String value = s.toString();
			Double numericValue = null;
			MarkTypeValue markTypeValue;

			// The position comes from the tag set during getView.
			Integer position = (Integer) view.getTag();

			// Empty text is ignored, so clearing a field leaves the model's previous name or
			// number unchanged.
			if (value.length()==0) {
				return;
			}

			// The edited view's id selects which model field receives the text.
			switch (view.getId()) {
				case R.id.et_name:
					markTypeValue = items.get(position);
					markTypeValue.setName(value);
					break;

				case R.id.et_value:
					// The text is parsed by Helper.convertStringToDouble, and the result is stored
					// as returned.
					numericValue = Helper.convertStringToDouble(value);

					markTypeValue = items.get(position);
					markTypeValue.setNumericValue(numericValue);
					break;
			}
		}
	}

	/**
	 * Interface to listen for a icon click
	 */
	public interface IconClickListener {
		/**
		 * Receives the row position taken from the tapped icon layout's tag.
		 */
		public void onIconClick(int position);
	}

	/**
	 * Interface to listen for actions on a swiped view
	 */
	public interface ISwipeActions {
		/**
		 * Receives the row position taken from the delete button's tag.
		 */
		public void onDeletedItem(int position);
	}
}
