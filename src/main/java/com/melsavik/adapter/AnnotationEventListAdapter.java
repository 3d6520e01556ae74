/*
 * Binds a list of AnnotationEventListItem to rows that show a capitalized long day label and a
 * start-end hour range. getView reuses a recycled row only when it carries a ViewHolder tag;
 * otherwise it inflates the layout and caches the two text views. It then formats each item's
 * start and end dates with the two formatters the adapter holds for its whole life. The scroll
 * hooks do nothing.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AnnotationEventListAdapter extends AbstractListAdapter {

	/** Vistas de cada elemento de la lista */
	private final LayoutInflater mInflater;

	/** Layout de cada elemento */
	private final int layout;

	/** Lista de evento */
	private final ArrayList<AnnotationEventListItem> items;

	/** Sdf */
	private final SimpleDateFormat sdfDay;
	/**
	 * Both formatters use the default locale, and sdfHour formats both ends of the range in
	 * 24-hour time.
	 */
	private final SimpleDateFormat sdfHour;

	/**
	 * Listener
	 */
	public View.OnClickListener listener;

	/**
	 * Constructor controlador del adaptador.
	 * 
	 * @param context
	 *            Contexto donde se usa el adaptador.
	 */
	public AnnotationEventListAdapter(Context context, ArrayList<AnnotationEventListItem> items, int layout) {
		super(context);

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.items = items;
		this.layout = layout;
		sdfDay = new SimpleDateFormat("EEEE, dd MMMM yyyy");
		sdfHour = new SimpleDateFormat("HH:mm");
	}

	@Override
	public ArrayList<AnnotationEventListItem> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, not the item; getItems() gives access to the items.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		try {
			ViewHolder holder;
			// A recycled view without a tag is not reused, and a fresh row is inflated in its
			// place.
			if (convertView == null || convertView.getTag() == null) {
				view = mInflater.inflate(layout, null);
				holder = new ViewHolder();
				holder.date = (TypefaceTextView) view
						.findViewById(R.id.txt_date);
				holder.hours = (TypefaceTextView) view
						.findViewById(R.id.txt_hours);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AnnotationEventListItem item = items.get(position);

			// A null entry skips binding, so a recycled row keeps whatever text it last showed.
			if (item != null) {
				holder.setId(item.getId());
				holder.date.setText(capitalizeString(sdfDay.format(item.getStartDate())));
				// A start at 09:00 and an end at 10:30 show as 09:00-10:30.
				holder.hours.setText(sdfHour.format(item.getStartDate()) + "-" + sdfHour.format(item.getEndDate()));
			}

			return view;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}
	
	/**
	 * Lowercases everything, then uppercases each first letter that follows the start, a
	 * whitespace, a dot or an apostrophe; digits and other symbols neither trigger nor reset it.
	 * For o'NEIL st.x the result is O'Neil St.X.
	 */
	private static String capitalizeString(String string) {
		  char[] chars = string.toLowerCase().toCharArray();
		  boolean found = false;
		  for (int i = 0; i < chars.length; i++) {
		    if (!found && Character.isLetter(chars[i])) {
		      chars[i] = Character.toUpperCase(chars[i]);
		      found = true;
		    } else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'') { // You can add other chars here
		      found = false;
		    }
		  }
		  return String.valueOf(chars);
		}

	static public class ViewHolder {

		Long id;
		TypefaceTextView date;
		TypefaceTextView hours;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void setScrollStatus(boolean busy) {

	}

	@Override
	public void scrollIdle(AbsListView view) {

	}
}
