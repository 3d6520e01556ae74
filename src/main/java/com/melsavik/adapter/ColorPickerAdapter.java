/*
 * Shows a grid of color swatches: the constructor parses each color string with Color.parseColor,
 * and getView returns a square ImageView, color_cell_width on each side, filled with the color at
 * that position.
 */
package com.melsavik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melsavik.additio.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends BaseAdapter {
	private final Context context;
	private final List<Integer> colorList;
	
	public ColorPickerAdapter(Context context, String[] colorArray)
	{
		this.context = context;
		this.colorList = new ArrayList<Integer>();

		for (String color : colorArray) {
			// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
			// one bad entry stops construction.
			colorList.add(Color.parseColor(color));
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only new cells get the square size; recycled cells keep it and just change color.
		if (convertView == null) {  // if it's not recycled, initialize some attributes
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.color_cell_width), context.getResources().getDimensionPixelSize(R.dimen.color_cell_width)));
		} else {
			imageView = (ImageView) convertView;
		}
		
		imageView.setBackgroundColor(colorList.get(position));
		return imageView;
	}
	
	public int getCount() {
		return colorList.size();
	}
	
	public Object getItem(int position) {
		// No item object or id is offered; callers work with the position.
		return null;
	}
	
	public long getItemId(int position) {
		return 0;
	}
}
