/*
 * Lists students in a caller-chosen row layout, with the formatted full name, a color strip, an
 * optional round photo, an optional checkbox and an optional delete button. getView reuses a
 * tagged recycled row or inflates a new one and caches its child views in a ViewHolder. It then
 * fills the row from the StudentListItem at that position, taking the name format from the
 * application's DAO session. When an ISwipeActions is supplied, tapping a row's delete button
 * reports that row's position to it.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.ImageHelper;
import com.melsavik.model.Student;

import java.util.ArrayList;

@SuppressWarnings("FieldCanBeLocal")
public class StudentListAdapter extends AbstractListAdapter {

    private final LayoutInflater mInflater;

    private final ArrayList<StudentListItem> items;

    public View.OnClickListener listener;

    private final int layout;
    /**
     * Stays false and null unless a constructor sets them, which hides checkboxes and disables the
     * delete handler.
     */
    private Boolean withCheckBoxes = false;
    private ISwipeActions swipeActions = null;

    public StudentListAdapter(Context context, ArrayList<StudentListItem> items, int layout) {
        super(context);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
        this.layout = layout;
    }

    public StudentListAdapter(Context context, ArrayList<StudentListItem> items, int layout, Boolean withCheckBoxes) {
        super(context);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
        this.layout = layout;
        this.withCheckBoxes = withCheckBoxes;
    }

    /**
     * Builds like the four-argument constructor, then also sets the delete handler.
     */
    public StudentListAdapter(Context context, ArrayList<StudentListItem> items, int layout, Boolean withCheckBoxes, ISwipeActions swipeActions) {
        this(context, items, layout, withCheckBoxes);
        this.swipeActions = swipeActions;
    }

    @Override
    public void setScrollStatus(boolean scrollStatus) {

    }

    @Override
    public void scrollIdle(AbsListView view) {

    }

    @Override
    public ArrayList<StudentListItem> getItems() {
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
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View itemView = convertView;
        try {
            // A recycled row is reused only if it carries this adapter's holder tag. Otherwise a
            // new row is inflated.
            if (convertView != null && convertView.getTag() != null) {
                viewHolder = (ViewHolder) convertView.getTag();
                itemView = convertView;
            } else {
                itemView = mInflater.inflate(this.layout, null);

                viewHolder = new ViewHolder();

                viewHolder.name = itemView.findViewById(R.id.tv_name);
                viewHolder.viewColor = itemView.findViewById(R.id.view_group_color);
                viewHolder.photo = itemView.findViewById(R.id.iv_photo);
                viewHolder.cbSelected = itemView.findViewById(R.id.cb_selected);
                viewHolder.delete = itemView.findViewById(R.id.btn_delete);

                if(withCheckBoxes){
                    viewHolder.cbSelected.setVisibility(View.VISIBLE);
                }

                itemView.setTag(viewHolder);
            }
            StudentListItem curItemSection = items.get(position);

            if (curItemSection != null) {

                viewHolder.id = curItemSection.getId();
                viewHolder.studentGroupId = curItemSection.getStudentGroupId();

                // The application context must be an AppCommons, because it supplies the DAO
                // session that Student.getFullName uses to format name and surname.
                viewHolder.name.setText(Student.getFullName(((AppCommons) context.getApplicationContext()).getDaoSession(), curItemSection.getName(), curItemSection.getSurname()));
                viewHolder.name.setTextColor(curItemSection.getColor());
                viewHolder.viewColor.setBackgroundColor(curItemSection.getColor());

                // The photo shows only when the item asks for it and has picture bytes. Each
                // branch sets the visibility, so a recycled row never keeps an earlier student's
                // photo.
                if (curItemSection.getShowPicture()) {
                    viewHolder.photo.setVisibility(View.VISIBLE);
                    if (curItemSection.getPicture() != null) {
                        // The old image and filter are replaced before the new bitmap is set. The
                        // round bitmap's border uses the student's color.
                        viewHolder.photo.setImageDrawable(null);
                        viewHolder.photo.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        viewHolder.photo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        viewHolder.photo.setImageBitmap(ImageHelper.getRoundBitmapWithBorder(ImageHelper.byteArrayToBitmap(curItemSection.getPicture()), curItemSection.getColor()));
                    } else {
                        viewHolder.photo.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.photo.setVisibility(View.GONE);
                }
                if(withCheckBoxes){
                    viewHolder.cbSelected.setChecked(curItemSection.getSelected());
                }

                // Fix checkbox unchecked color
                Drawable checkBoxDrawable = viewHolder.cbSelected.getBackground();
                if (checkBoxDrawable != null) {
                    checkBoxDrawable.mutate().setColorFilter(curItemSection.getColor(), PorterDuff.Mode.MULTIPLY);
                }

                // The position is stored on the button's tag at each bind, and the listener reads
                // that tag at click time. A recycled row therefore reports the row it currently
                // shows. With no swipeActions, no listener is attached.
                if (swipeActions != null) {
                    viewHolder.delete.setTag(position);
                    viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteItem((int) v.getTag());
                        }
                    });
                }
            }
            return itemView;
        } catch (Exception e) {
            e.printStackTrace();
            return itemView;
        }
    }

    /**
     * Forwards the tapped position to the handler and prints any exception it throws instead of
     * passing it on.
     */
    private void deleteItem(int position) {
        try {
            swipeActions.onDeletedItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Caches a row's child views together with the bound student and group ids, so a click handler
     * holding the row's tag can read which student it shows.
     */
    public static class ViewHolder {

        TypefaceTextView name;
        ImageView photo;
        CheckBox cbSelected;
        View viewColor;
        Button delete;
        Long id;
        Long studentGroupId;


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

        public View getViewColor() {
            return viewColor;
        }

        public void setViewColor(View viewColor) {
            this.viewColor = viewColor;
        }

        public Long getStudentGroupId() {
            return studentGroupId;
        }

        public void setStudentGroupId(Long studentGroupId) {
            this.studentGroupId = studentGroupId;
        }

    }

    /**
     * Receives the list position whose delete button was tapped.
     */
    public interface ISwipeActions {
        void onDeletedItem(int position);
    }
}
