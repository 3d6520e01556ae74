/*
 * Binds group entries to list rows that show a coloured title, badges for shared, owner, archived
 * and highlighted states, an optional subtitle and an optional selection checkbox. getView
 * inflates a row or reuses one, keeps its child views in a ViewHolder and rebinds every visible
 * state from the GroupListItems entry, so reused rows carry nothing stale. Subtitles appear only
 * after setHasSubTitles, checkboxes only when withCheckBoxes is true, and checkbox changes go to
 * the listener set through setCheckBoxOnCheckedChangeListener.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

public class GroupListAdapter extends AbstractListAdapter {
	private final LayoutInflater mInflater;
	private final ArrayList<GroupListItems> items;
	private final int layout;
	/**
	 * Returned by isEnabled for every row at once; the constructors leave it true unless one
	 * passes another value.
	 */
	private Boolean enabled = true;

	// Atributo que informa si efectivamente existe subtitle en los items. Por defecto, su valor es false.
	private Boolean hasSubTitles = false;

	/**
	 * Read at inflation to hide the checkbox and at each bind to set it up.
	 */
	private Boolean withCheckBoxes = false;

	// Listener del elemento seleccionado
	public View.OnClickListener listener;
	private CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener;


	public static class ViewHolder {
		Long id;
		TypefaceTextView title;
		TypefaceTextView subtitle;
		View viewGroupColor;
		RelativeLayout shared;
		RelativeLayout sharedOwner;
		RelativeLayout archived;
		CheckBox cbSelected;
		ImageView highlighted;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public CheckBox getCbSelected() {
			return cbSelected;
		}

		public void setCbSelected(CheckBox cbSelected) {
			this.cbSelected = cbSelected;
		}

	}

	public ArrayList<GroupListItems> getItems() {
		return this.items;
	}

	/**
	 * Default constructor: rows enabled, no checkboxes, no subtitles.
	 */
	public GroupListAdapter(Context context, ArrayList<GroupListItems> items, int layout) {
		super(context);
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.layout = layout;
		this.enabled = true;
	}

	public GroupListAdapter(Context context, ArrayList<GroupListItems> items, int layout, Boolean enabled) {
		this(context, items, layout);
		this.enabled = enabled;
	}

	public GroupListAdapter(Context context, ArrayList<GroupListItems> items, int layout, Boolean enabled, Boolean withCheckBoxes) {
		this(context, items, layout, enabled);
		this.withCheckBoxes = withCheckBoxes;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int index) {
		return index;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		View view = convertView;
		ViewHolder holder = null;
		try {
			if (convertView == null || convertView.getTag() == null) {
				view = this.mInflater.inflate(this.layout, null);
				holder = new ViewHolder();
				holder.title = (TypefaceTextView) view.findViewById(R.id.txt_title);
				holder.subtitle = (TypefaceTextView) view.findViewById(R.id.txt_subtitle);
				holder.viewGroupColor = view.findViewById(R.id.rl_container);

				holder.shared = (RelativeLayout) view.findViewById(R.id.rl_shared);
				holder.sharedOwner = (RelativeLayout) view.findViewById(R.id.rl_shared_owner);
				holder.archived = (RelativeLayout) view.findViewById(R.id.rl_archived);
				holder.highlighted = (ImageView) view.findViewById(R.id.iv_highlighted);

				holder.cbSelected = (CheckBox) view.findViewById(R.id.cb_selected);
				// The checkbox is hidden only when a row is inflated, so changing withCheckBoxes
				// later does not hide it in views built earlier.
				if (!this.withCheckBoxes) {
					holder.cbSelected.setVisibility(View.GONE);
				}

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			final GroupListItems item = this.items.get(position);

			if (item != null) {
				holder.id = item.getId();
				holder.title.setText(item.getItemTitle());
				holder.title.setTextColor(item.getItemColor());

				Drawable gradientBg = holder.viewGroupColor.getBackground();
				if (gradientBg != null) {
					// mutate() gives this row its own drawable state, so its tint does not spread
					// to other rows that share the same background resource.
					gradientBg.mutate().setColorFilter(item.getItemColor(), PorterDuff.Mode.MULTIPLY);
				}

				// Shared groups show one of two badges, depending on whether the user is the
				// owner; an unshared group shows neither.
				holder.shared.setVisibility(item.getShared() && !item.getOwner() ? View.VISIBLE : View.GONE);
				holder.sharedOwner.setVisibility(item.getShared() && item.getOwner() ? View.VISIBLE : View.GONE);

				holder.archived.setVisibility(item.getArchived() != null && item.getArchived() ? View.VISIBLE
						: View.GONE);

				// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned.
				holder.highlighted.setVisibility(item.getHighlighted() != null && item.getHighlighted() ? View.VISIBLE
						: View.INVISIBLE);
				
				if (hasSubTitles && item.getItemSubTitle() != null && !item.getItemSubTitle().isEmpty()) {
					holder.subtitle.setVisibility(View.VISIBLE);
					holder.subtitle.setText(item.getItemSubTitle());
					holder.subtitle.setTextColor(item.getItemColor());
				} else {
					holder.subtitle.setVisibility(View.GONE);
				}
				
				if (this.withCheckBoxes) {
					// The listener is detached before setChecked so that restoring a reused row's
					// state does not report a change.
					holder.cbSelected.setOnCheckedChangeListener(null);
					// The tag carries the group id so the shared listener can tell which group was
					// toggled.
					holder.cbSelected.setTag(item.getId());
					holder.cbSelected.setChecked(item.getSelected());
					holder.cbSelected
							.setOnCheckedChangeListener(this.checkBoxOnCheckedChangeListener);

					Drawable gradient = holder.cbSelected.getBackground();
					if (gradient != null) {
						gradient.mutate().setColorFilter(item.getItemColor(),
								PorterDuff.Mode.MULTIPLY);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		return enabled;
	}

	@Override
	public void scrollIdle(AbsListView view) {
	}

	@Override
	public void setScrollStatus(boolean isFastScrolling) {
	}

	public void setHasSubTitles() {
		this.hasSubTitles = true;
	}

	public Boolean getWithCheckBoxes() {
		return withCheckBoxes;
	}

	public void setWithCheckBoxes(Boolean withCheckBoxes) {
		this.withCheckBoxes = withCheckBoxes;
	}
	
	/**
	 * Applied to checkboxes at bind time, so rows bound before this call keep the old listener.
	 */
	public void setCheckBoxOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener) {
		this.checkBoxOnCheckedChangeListener = checkBoxOnCheckedChangeListener;
	}
}
