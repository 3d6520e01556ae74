package com.melsavik.additio;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.domain.Constants;
import com.melsavik.testing.TestSupport;

/**
 * Reaches the rows of the settings screen (drawer entry Settings) as the user does: by the text a
 * row shows, scrolling the list to it.
 */
public final class SettingsRows {

	private SettingsRows() {
	}

	public static SettingsFragment open(MainActivity main) {
		main.displayView(22);
		TestSupport.idle(500);
		return (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag(Constants.TAG_SETTINGS);
	}

	/** The shown row whose description is the given text. */
	public static View row(SettingsFragment settings, String description) {
		RecyclerView list = settings.getView().findViewById(R.id.rv_settings_list);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			TestSupport.idle(50);
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			TextView text = holder != null ? holder.itemView.findViewById(R.id.txt_description) : null;
			if (text != null && description.contentEquals(text.getText())) {
				return holder.itemView;
			}
		}
		throw new AssertionError("no settings row " + description);
	}

	/** Taps the row with the given text. */
	public static void tap(SettingsFragment settings, String description) {
		row(settings, description).performClick();
		TestSupport.idle(500);
	}

	/** The switch of the row with the given text. */
	public static Switch switchOf(SettingsFragment settings, String description) {
		return row(settings, description).findViewById(R.id.sw_active);
	}

	public static String label(SettingsFragment settings, String description) {
		return ((TextView) row(settings, description).findViewById(R.id.txt_label)).getText().toString();
	}
}
