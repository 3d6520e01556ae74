/*
 * Binds a list of MarkTypeValueListItem rows to row views for an Android list. getView reuses a
 * row view when it carries a ViewHolder tag. Otherwise it inflates the given layout and caches the
 * child views in a new holder. It then fills in the title, the rounded value, the optional icon,
 * the checkbox state and the checkbox tint from the row at that position. The row list given to
 * the constructor is kept as the same object and drives getCount, and getItems hands that same
 * list back.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.model.MarkTypeValue;

import java.util.ArrayList;

public class CalculatedAttendanceListAdapter extends AbstractListAdapter {

		private final int layout;
	    private final LayoutInflater mInflater;
	    /**
	     * The caller's own list object; getCount and getView read it directly, so changes made to
	     * it show up the next time rows are bound.
	     */
	    private final ArrayList<MarkTypeValueListItem> items;
	    
	    
	    public CalculatedAttendanceListAdapter(final Context context, final ArrayList<MarkTypeValueListItem> items, final int layout) {

	        super(context);
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.items = items;
	        this.layout = layout;
	    }


	    @Override
	    public View getView(final int position, final View view, final ViewGroup parent) {
	    	View v = view;
	        ViewHolder holder;

	        try{
		        // A view with no tag is treated as not yet set up, so a fresh row is inflated
		        // rather than casting a missing holder.
		        if (v == null || v.getTag()==null) {
		            v = mInflater.inflate(layout, null);
		            holder = new ViewHolder();
		            
		            holder.title = (TypefaceTextView) v.findViewById(R.id.tv_title);
		            holder.icon = (ImageView) v.findViewById(R.id.iv_icon);
		            holder.value = (TypefaceTextView) v.findViewById(R.id.tv_value);
		            holder.cbSelected = (CheckBox) v.findViewById(R.id.cb_selected);
		            
		            v.setTag(holder);
		        }
		        else {
		            holder = (ViewHolder) v.getTag();
		        }
	
		        final MarkTypeValueListItem row = items.get(position);
		        if (row!=null) {
		        	holder.id = row.getId();
		            holder.title.setText(row.getName());
		            // %.0f prints no decimals and rounds half up, so 7.5 shows as "8" and 7.4 as
		            // "7"; the unrounded value is stored in the holder just below.
		            holder.value.setText(String.format("%.0f", row.getNumericValue()));
		
		            holder.numericValue = row.getNumericValue();
		            holder.markTypeValue = row.getMarkTypeValue();
		            
		            if (row.getIcon()!=null && !row.getIcon().isEmpty()) {
		            	
		            	holder.icon.setVisibility(View.VISIBLE);
		            	
		            	// Looks the icon up by resource name among this app's drawables;
		            	// getIdentifier returns 0 when no drawable has that name, so an image is
		            	// set only on a match.
		            	int resID = context.getResources().getIdentifier(row.getIcon() , "drawable", context.getPackageName());
		            	
		            	if (resID > 0)
		            		holder.icon.setImageDrawable(context.getResources().getDrawable(resID));
		            
		            	holder.value.setGravity(Gravity.LEFT);
		            }
		            else
		            	holder.icon.setVisibility(View.GONE);
		            
		            holder.cbSelected.setChecked(row.isSelected());
		            
		            // mutate() gives this view its own drawable state, so the MULTIPLY tint with
		            // the row colour stays off other checkboxes that share the same background
		            // resource.
		            Drawable drawable = holder.cbSelected.getBackground();
		            if (drawable!=null)
		            	drawable.mutate().setColorFilter(row.getColor(), PorterDuff.Mode.MULTIPLY);
		        }

	        } 
	        catch (Exception e) {
				// Any failure while binding is only logged, and the view is still returned.
				e.printStackTrace();
	        }
	        
	        return v;
	    }
	    
	    public ArrayList<MarkTypeValueListItem> getItems() {
	    	return this.items;
	    }
	    
	    /**
	     * Holds the cached child views plus the row's id, numeric value and mark type value,
	     * stored as the row view's tag, so later binds skip findViewById and code holding the view
	     * can read the row's data.
	     */
	    public static class ViewHolder {
	    	Long id;
	        TypefaceTextView title;
	        ImageView icon;
	        TypefaceTextView value;
	        CheckBox cbSelected;
	        Double numericValue;
	        MarkTypeValue markTypeValue;
	        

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

			public Double getNumericValue() {
				return numericValue;
			}

			public void setNumericValue(Double numericValue) {
				this.numericValue = numericValue;
			}

			public MarkTypeValue getMarkTypeValue() {
				return markTypeValue;
			}
	        
	    }


	    public View.OnClickListener listener;

	    @Override
	    public void setScrollStatus(boolean scrollStatus) {
	    }

	    @Override
	    public void scrollIdle(AbsListView view) {
	    }

	    /**
	     * Every row can be clicked or selected.
	     */
	    @Override
	    public boolean isEnabled(final int position) {
	        return true;
	    }

		@Override
		public Object getItem(int position) {
			// Returns the position, boxed, not the list element; the row itself comes from
			// getItems().get(position).
			return position;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public long getItemId(int position) {
			return  position;
		}

	}
