/*
 * RecyclerView adapter that shows HolidayListItems rows. onCreateViewHolder inflates the given
 * layout, and the ViewHolder constructor binds its views with ButterKnife. onBindViewHolder then
 * copies the title, id and date text from the item at that position. On tablets the title gets a
 * weighted width, and one shared click listener, when given, is set on every row.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;

import java.util.ArrayList;

public class HolidayListAdapter extends RecyclerView.Adapter<HolidayListAdapter.ViewHolder> {

    /**
     * Layout resource inflated for each row; it must contain both holiday text view ids the
     * ViewHolder binds.
     */
    private final int layout;

    /**
     * The caller's list is kept by reference, not copied, so the caller's later changes are seen
     * on the next bind.
     */
    private final ArrayList<HolidayListItems> items;

    private final Context context;

    public View.OnClickListener listener;

    /**
     * Constructor for HolidayListAdapter.
     * 
     * @param items
     * @param layout
     * @param listener
     * @param context
     */
    public HolidayListAdapter(ArrayList<HolidayListItems> items, int layout, View.OnClickListener listener, Context context) {
        this.items = items;
        this.layout = layout;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        // Storing the holder as the view's tag lets a click listener, which receives only the
        // View, reach the holder and its id through getTag().
        view.setTag(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        HolidayListItems item = items.get(position);
        holder.tvTitle.setText(item.getItemTitle());
        // The int item id is widened to long and boxed to fit the holder's Long field.
        holder.setId((long) item.getItemId());
        holder.tvDates.setText(item.getItemDates());

        // The application context must be an AppCommons instance, or this cast throws
        // ClassCastException.
        if (((AppCommons)context.getApplicationContext()).getIsTablet()){

            // A zero width with weight 3 makes the parent size the title by its share of the row's
            // total weight, not by its text; this relies on the title's parent being a
            // LinearLayout.
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.weight = 3;
            holder.tvTitle.setLayoutParams(linearLayoutParams);
        }

        // With a null listener no handler is set here, so a recycled row keeps any handler it had
        // before.
        if (this.listener != null) {
            holder.itemView.setOnClickListener(listener);
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_item_holiday_title)
        TypefaceTextView tvTitle;
        @BindView(R.id.tv_item_holiday_dates)
        TypefaceTextView tvDates;

        Long id;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

    }

}
