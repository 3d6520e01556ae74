/*
 * Shows StudentListItem entries as editable rows (order number, name field, surname field) for
 * quick entry, and writes edits straight back into the items. The list's own row clicks are
 * disabled, so input goes only through the two EditTexts. The IME "next" action in the name field
 * saves the name and moves focus to the surname. In the surname field it saves the surname and
 * calls INextStudent.onNextStudent with the row position, and the host can answer by calling
 * setSelectedPosition, which rebinds rows and focuses that row's name field. Any focus change on
 * either field also copies its text into the item.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class StudentQuickListAdapter extends AbstractListAdapter {
	private final int layout;
	private final LayoutInflater mInflater;
	private final ArrayList<StudentListItem> items;
	private final INextStudent nextStudent;
	/**
	 * Position of the row whose name field takes focus on bind; it starts at 0, so the first row
	 * is focused initially.
	 */
	private int selectedPos;

	/**
	 * Callback fired after the surname of the row at the given position is confirmed.
	 */
	public interface INextStudent
	{
		public void onNextStudent(int position );
	}

	public StudentQuickListAdapter(Context context, ArrayList<StudentListItem> items,
			int layout, INextStudent nextStudent) {
		super(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.layout = layout;
		this.nextStudent = nextStudent;
	}

	@Override
	public ArrayList<StudentListItem> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public boolean isEnabled(int arg0) {
		// False for every position disables list-level clicks and selection; the EditTexts inside
		// still take touches.
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		try {
			final ViewHolder holder;

			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				vi = mInflater.inflate(layout, null);
				holder = new ViewHolder();
				holder.order = (TypefaceTextView) vi.findViewById(R.id.tv_order);
				holder.name = (EditText) vi.findViewById(R.id.et_name);
				holder.surname = (EditText) vi.findViewById(R.id.et_surname);
				vi.setTag(holder);
			}

			final StudentListItem item = items.get(position);

			if (item != null) {
				holder.setId(item.getId());

				// The order column shows the item's id as a decimal number, e.g. id 7 shows "7".
				holder.order.setText(String.format("%d", item.getId()));
				holder.name.setText(item.getName());
				holder.surname.setText(item.getSurname());

				final ViewHolder viewHolder = holder;

				TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
						// 5 is EditorInfo.IME_ACTION_NEXT; other actions do nothing but are still
						// consumed.
						if(actionId == 5) {
							// The field is identified by its view tag, which must be the String
							// "name" or "surname"; any other tag is ignored.
							String tag = (String)view.getTag();

							if (tag != null && !tag.isEmpty() ) {
								if (tag.equals("name")) {
									item.setName(holder.name.getText().toString());

									viewHolder.surname.requestFocus();
									// Posting the cursor move lets it run after the focus change
									// is processed, placing the caret at the end of the surname.
									viewHolder.surname.post(new Runnable() {
										@Override
										public void run() {
											viewHolder.surname.setSelection(viewHolder.surname.getText().length());
										}
									});

								} else if (tag.equals("surname")) {
									item.setSurname(holder.surname.getText().toString());
									nextStudent.onNextStudent( position );

								}
							}
						}

						// Returning true for every action keeps the IME's default handling, such
						// as moving focus itself, from running.
						return true;
					}
				};

				View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						String tag = (String)view.getTag();

						if( tag != null && !tag.isEmpty() ) {
							if( tag.equals("name")) {
								item.setName(holder.name.getText().toString() );

							} else if( tag.equals("surname")) {
								item.setSurname(holder.surname.getText().toString() );

							}
						}
					}
				};

				// Listeners are reinstalled on every bind because they capture this bind's item
				// and position; a recycled row would otherwise write into the student it showed
				// before.
				holder.name.setOnEditorActionListener(onEditorActionListener);
				holder.surname.setOnEditorActionListener(onEditorActionListener);

				holder.name.setOnFocusChangeListener(focusChangeListener);
				holder.surname.setOnFocusChangeListener(focusChangeListener);

				// Only the selected row grabs focus, with the caret placed at the end of the name
				// once layout settles.
				if( position == getSelectedPosition()) {
					holder.name.requestFocus();
					holder.name.post(new Runnable() {
						@Override
						public void run() {
							viewHolder.name.setSelection(viewHolder.name.getText().length());
						}
					});
				}
			}

			return vi;
		} catch (Exception e) {
			e.printStackTrace();
			return vi;
		}
	}

	static public class ViewHolder {
		Long id;

		TypefaceTextView order;
		EditText name;
		EditText surname;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}
	}

	@Override
	public void setScrollStatus(boolean scrollingList) {

	}

	@Override
	public void scrollIdle(AbsListView listView) {

	}

	/**
	 * notifyDataSetChanged rebinds the visible rows so the newly selected one requests focus in
	 * getView.
	 */
	public void setSelectedPosition( int position ) {
		selectedPos = position;
		notifyDataSetChanged();
	}

	public int getSelectedPosition() { return selectedPos;}

}
