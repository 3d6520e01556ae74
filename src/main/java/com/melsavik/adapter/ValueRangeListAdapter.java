/*
 * Shows an editable list of value ranges. Each row has the range's from and to values, two
 * inclusion checkboxes and, depending on the item's type, either a text label or a drawable icon
 * named by that text. Taps on the values or on a text label open a MarkTypeOpenTypeDlgFragment,
 * and taps on an icon row's icon or placeholder open an IconPickerDlgFragment. Each dialog targets
 * the fragment given through setDialogFragment, with the row position and a request code per
 * field; until that fragment is set, those taps do nothing. Checkbox changes are written straight
 * into the item, and the delete button reports the position to ISwipeActions.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.SwipeListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.IconPickerDlgFragment;
import com.melsavik.dialog.MarkTypeOpenTypeDlgFragment;
import com.melsavik.model.ValueRange;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * ValueRangeListAdapter
 * 
 * Implement and inflate the list of ValueRange's objects.
 */

public class ValueRangeListAdapter extends AbstractListAdapter {
    // ItemType
    private static final int TYPE_TEXTUAL = 0;
    /**
     * Matches the values returned by ValueRange.getType(); any other type gets no hint, text or
     * icon binding.
     */
    private static final int TYPE_ICON = 1;

    private final int layout;
    private final LayoutInflater mInflater;
	private final ArrayList<ValueRange> items;
	private final ISwipeActions swipeActions;
    /**
     * Tint for the checkbox backgrounds, red by default; setColor changes it only for rows bound
     * afterwards.
     */
    private Integer mColor;
	/**
	 * Target of every dialog opened from a row; while null, those taps do nothing.
	 */
	private DialogFragment dialogFragmentParent;

    public View.OnClickListener listener;

    /**
     * ViewHolder use to inflate the desired layout into a row
     */

    public static class ViewHolder {
        /**
         * Overwritten from the item on every bind, so it matches the row currently shown.
         */
        int type = TYPE_TEXTUAL;
        TypefaceTextView fromValue;
        TypefaceTextView toValue;
        CheckBox fromIncluded;
        CheckBox toIncluded;
        TypefaceTextView text;
        ImageView icon;
        Button delete;
		Long id;

        public int getType() {
            return type;
        }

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

		public TypefaceTextView getText() {
			return text;
		}

		public void setText(TypefaceTextView text) {
			this.text = text;
		}

		public ImageView getIcon() {
			return icon;
		}

		public void setIcon(ImageView icon) {
			this.icon = icon;
		}
	}

	@Override
	public ArrayList<ValueRange> getItems() {
		return this.items;
	}

	/**
	 * Constructor
	 *
	 * Calls superclass constructor and initializes the LayoutInflater service so
	 * that we can inflate the desired layout when calling getView()
	 * @param context
	 *            Context
	 * @param items
	 *            List of items for populate the list(gridview)
     * @param layout
	 * @param swipeActions
	 */

	public ValueRangeListAdapter(Context context, ArrayList<ValueRange> items,
								 int layout, ISwipeActions swipeActions) {
		super(context);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Only the reference is kept, so edits made through row checkboxes change the caller's
		// ValueRange objects.
		this.items = items;
		this.layout = layout;
		this.swipeActions = swipeActions;

		this.mColor = context.getResources().getColor(R.color.additio_red);
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getItemId, which gives the position, this returns the ValueRange itself.
		return items.get(position);
	}

    public void setColor(Integer mColor) {
        this.mColor = mColor;
    }

    /**
     * Implement the inflate of the datas of each element
	 * @param position
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        try {
            // A recycled view without a holder tag is inflated fresh, like a missing one.
            if (view == null || view.getTag() == null) {
                view = mInflater.inflate(layout, null);
                holder = new ViewHolder();
                holder.fromValue = view.findViewById(R.id.tv_from_value);
                holder.toValue = view.findViewById(R.id.tv_to_value);
                holder.fromIncluded = view.findViewById(R.id.cb_from_included);
                holder.toIncluded = view.findViewById(R.id.cb_to_included);
                holder.text = view.findViewById(R.id.tv_text);
                holder.delete = view.findViewById(R.id.btn_delete);
                holder.icon = view.findViewById(R.id.iv_icon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            ((SwipeListView)parent).recycle(view, position);
            // The cast before this line requires the parent to be a SwipeListView; any other
            // parent throws, and the exception is printed with the row left unbound.
            final ValueRange item = items.get(position);
            
			holder.type = item.getType();

			// The hint tells the user whether the field expects text or an icon.
			if (holder.type == TYPE_TEXTUAL) {
				holder.text.setHint(R.string.conditionalValueEditor_titleText);
			} else if (holder.type == TYPE_ICON) {
				holder.text.setHint(R.string.marktype_item_icon);
			}
			
			// "0.##" drops trailing zeros and keeps at most two decimals: 2.5 shows "2.5", 3.0
			// shows "3", 1.256 shows "1.26"; a null value clears the field.
			DecimalFormat df = new DecimalFormat("0.##"); 
            holder.fromValue.setText(item.getFromValue() != null ? df.format(item.getFromValue()) : null);
            holder.toValue.setText(item.getToValue() != null ? df.format(item.getToValue()) : null);
            
            holder.fromValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The bundle carries the row position so the dialog's result can be matched to
					// this item; the request code differs from those used for the to value and the
					// text.
					if (dialogFragmentParent != null) {
						Bundle bundle = new Bundle();
					    bundle.putInt("position", position);
					    DialogFragment markTypeOpenTypeDlgFragment = MarkTypeOpenTypeDlgFragment.newInstance(bundle, item.getFromValue());
					    markTypeOpenTypeDlgFragment.setTargetFragment(dialogFragmentParent, 68);
					    markTypeOpenTypeDlgFragment.show(dialogFragmentParent.getFragmentManager(), "MarkTypeOpenTypeDlgFragment");
					}	
				}
			});
            
            holder.toValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogFragmentParent != null) {
						Bundle bundle = new Bundle();
					    bundle.putInt("position", position);
					    DialogFragment markTypeOpenTypeDlgFragment = MarkTypeOpenTypeDlgFragment.newInstance(bundle, item.getToValue());
					    markTypeOpenTypeDlgFragment.setTargetFragment(dialogFragmentParent, 69);
					    markTypeOpenTypeDlgFragment.show(dialogFragmentParent.getFragmentManager(), "MarkTypeOpenTypeDlgFragment");
					}	
				}
			});
            
                // Listeners are removed before setChecked; otherwise the listener left on a
                // recycled row would fire and write this row's state into the previous item.
                holder.fromIncluded.setOnCheckedChangeListener(null);
                holder.toIncluded.setOnCheckedChangeListener(null);
               
                // A null flag shows as unchecked.
                holder.fromIncluded.setChecked(item.getFromIncluded() != null ? item.getFromIncluded() : false);
                holder.toIncluded.setChecked(item.getToIncluded() != null ? item.getToIncluded() : false);
                
                // mutate() gives this checkbox its own drawable, so the tint does not spread
                // through drawable state shared with other views.
                holder.fromIncluded.getBackground().mutate()
    			.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
                
                holder.toIncluded.getBackground().mutate()
    			.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
                
                holder.fromIncluded.setOnCheckedChangeListener(
        				new CompoundButton.OnCheckedChangeListener() {

        					@Override
        					public void onCheckedChanged(CompoundButton buttonView,
        							boolean isChecked) {
        						item.setFromIncluded(isChecked);
        						
        					}
        				});

                holder.toIncluded.setOnCheckedChangeListener(
        				new CompoundButton.OnCheckedChangeListener() {

        					@Override
        					public void onCheckedChanged(CompoundButton buttonView,
        							boolean isChecked) {
        						item.setToIncluded(isChecked);
        					}
        				});
                
                if (holder.type == TYPE_TEXTUAL) {
                    holder.icon.setVisibility(View.GONE); 
                    holder.text.setVisibility(View.VISIBLE);
                    // Null text is shown as empty so a recycled row does not keep the previous
                    // item's label.
                    if(item.getText() != null){
                    	holder.text.setText(item.getText());
                	}else{
                		holder.text.setText("");
                	}
                    
                    holder.text.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					if (dialogFragmentParent != null) {
        						Bundle bundle = new Bundle();
        					    bundle.putInt("position", position);
        					    DialogFragment markTypeOpenTypeDlgFragment = MarkTypeOpenTypeDlgFragment.newInstance(bundle, item.getText());
        					    markTypeOpenTypeDlgFragment.setTargetFragment(dialogFragmentParent, 70);
        					    markTypeOpenTypeDlgFragment.show(dialogFragmentParent.getFragmentManager(), "MarkTypeOpenTypeDlgFragment");
        					}	
        				}
        			});
                }

				if (holder.type == TYPE_ICON) {

					// The text holds a drawable name looked up in the app package; getIdentifier
					// returns 0 when none exists, so the row falls back to an empty text field, as
					// it does for empty text.
					if (item.getText() != null && !item.getText().equals("")) {

						holder.icon.setVisibility(View.VISIBLE);
						holder.text.setVisibility(View.GONE);
						final Resources resources = context.getResources();
						final int resourceId = resources.getIdentifier(item.getText(), "drawable",
								context.getPackageName());

						if (resourceId > 0) {

							holder.icon.setImageDrawable(resources.getDrawable(resourceId));
						} else {
							holder.text.setText("");
							holder.text.setVisibility(View.VISIBLE);
							holder.icon.setVisibility(View.GONE);
						}
					} else {
						holder.text.setText("");
						holder.text.setVisibility(View.VISIBLE);
						holder.icon.setVisibility(View.GONE);
					}

					// On icon rows both the placeholder text and the icon open the icon picker for
					// this position.
					holder.text.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialogFragmentParent != null) {
							    DialogFragment iconPickerFrg = IconPickerDlgFragment.newInstance(position);
							    iconPickerFrg.setShowsDialog(true);
							    iconPickerFrg.setTargetFragment(dialogFragmentParent, 22);
							    iconPickerFrg.show(dialogFragmentParent.getFragmentManager(), "MarkTypePickerTypeDlgFragment");
							}	
						}
					});
					
					holder.icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialogFragmentParent != null) {
							    DialogFragment iconPickerFrg = IconPickerDlgFragment.newInstance(position);
							    iconPickerFrg.setShowsDialog(true);
							    iconPickerFrg.setTargetFragment(dialogFragmentParent, 22);
							    iconPickerFrg.show(dialogFragmentParent.getFragmentManager(), "MarkTypePickerTypeDlgFragment");
							}	
						}
					});
				}
				
                // The position is stored on the button and read back in the listener, which passes
                // it to deleteItem.
                holder.delete.setTag(position);
                
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        deleteItem((Integer)view.getTag());
                    }
                });
            
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return view;
    }

	/**
	 * Must be called before any dialog can open from a row; it also supplies the fragment manager
	 * used to show them.
	 */
	public void setDialogFragment(DialogFragment dialogFragment) {
		this.dialogFragmentParent = dialogFragment;
	}

	/**
	 * Failures in the callback are printed and not rethrown.
	 */
	public void deleteItem(int position) {
		try {
			swipeActions.onDeletedItem(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public long getItemId(final int position) {
        return position;
    }
      
	@Override
	public boolean isEnabled(final int i) {
		return true;
	}

	/**
	 * ISwipeActions
	 *
	 * Interfaz for actions swipe events.
	 *
	 */
    public interface ISwipeActions {
        /**
         * Receives the position of the row whose delete button was pressed.
         */
        public void onDeletedItem(int position);
    }

	/**
	 * No scroll handling is needed for this list.
	 */
	@Override
	public void scrollIdle(AbsListView view) {

	}

	@Override
	public void setScrollStatus(boolean status) {

	}

}
