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

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

import java.util.ArrayList;

/**
 * Adaptador que muestra una lista de elementos de tipo GenericListItem
 */
public class GenericListAdapter extends SearchableListAdapter<GenericListItem> {

    /**
     * The same list object handed to the superclass. Changes made by the caller show up after
     * notifyDataSetChanged.
     */
    private final ArrayList<GenericListItem> items;
    private final LayoutInflater mInflater;
    private CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener;
    private Boolean withCheckBoxes = false;

    /**
     * Constructor que muestra una lista de GenericListItems sin checkboxes
     *
     * @param context Contexto donde se usará el adaptador
     * @param items Lista con todos los elementos que mostrará el adaptador
     */
    public GenericListAdapter(Context context, ArrayList<GenericListItem> items) {
        super(context, items);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    /**
     * Constructor que muestra una lista de GenericListItems
     *
     * @param context Contexto donde se usará el adaptador
     * @param items Lista con todos los elementos que mostrará el adaptador
     * @param withCheckBoxes Indica si se muestran las checkboxes con los items
     */
    public GenericListAdapter(Context context, ArrayList<GenericListItem> items, Boolean withCheckBoxes) {
        this(context, items);
        // Fixed after construction. A null value would throw when unboxed in getView.
        this.withCheckBoxes = withCheckBoxes;
    }

    @Override
    public ArrayList<GenericListItem> getItems() {
        return items;
    }

    @Override
    public void setScrollStatus(boolean scrollIdle) {
    }

    @Override
    public void scrollIdle(AbsListView view) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the item. The items themselves come from getItems.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Any error while binding is only logged. The view is returned as far as it got, which may
        // be null if inflation failed.
        try {
            // A recycled view without a holder is treated as new and inflated again.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_item_generic,
                        null);

                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.tv_title);
                holder.viewColor = convertView.findViewById(R.id.view_group_color);
                holder.cbSelected = convertView.findViewById(R.id.cb_selected);

                // The checkbox is hidden only at inflation. This works because withCheckBoxes
                // never changes, so recycled views always match.
                if (!withCheckBoxes) {
                    holder.cbSelected.setVisibility(View.GONE);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GenericListItem item = items.get(position);

            if (item != null) {
                // Removes the listener before binding so that setChecked on a recycled row does
                // not report the new row's state to the listener as a user change.
                holder.cbSelected.setOnCheckedChangeListener(null);
                updateViewFromModel(holder, item);

                if (withCheckBoxes) {
                    holder.cbSelected.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Especifica un listener para las checkboxes que se encuentran junto a los items
     * @param listener Listener del checkbox
     */
    public void setCheckBoxOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBoxOnCheckedChangeListener = listener;
    }

    /**
     * Actualiza los componentes de la fila con los datos del elemento
     */
    private void updateViewFromModel(ViewHolder holder, GenericListItem item) {
        holder.setId(item.getId());
        // The item id travels on the checkbox tag so the listener can tell which item was toggled.
        holder.cbSelected.setTag(item.getId());
        holder.title.setText(item.getTitle());
        holder.title.setTextColor(item.getColor());
        holder.viewColor.setBackgroundColor(item.getColor());

        if (withCheckBoxes) {
            holder.cbSelected.setChecked(item.getSelected());
            holder.cbSelected.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);
        }

        Drawable normalDrawable = holder.cbSelected.getBackground();
        if (normalDrawable != null){
            // mutate() keeps the tint from spreading to other checkboxes that share the same
            // drawable state.
            normalDrawable.mutate().setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * ViewHolder que mantiene los datos de un elemento para el GenericListAdapter
     */
    public static class ViewHolder{
        Long id;
        TypefaceTextView title;
        View viewColor;
        CheckBox cbSelected;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public TypefaceTextView getTitle() {
            return title;
        }

        public void setTitle(TypefaceTextView title) {
            this.title = title;
        }

        public View getViewColor() {
            return viewColor;
        }

        public void setViewColor(View viewColor) {
            this.viewColor = viewColor;
        }

        public CheckBox getCbSelected() {
            return cbSelected;
        }

        public void setCbSelected(CheckBox cbSelected) {
            this.cbSelected = cbSelected;
        }
    }

}
