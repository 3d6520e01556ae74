package com.melsavik.custom;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import androidx.fragment.app.ListFragment;

import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;

/**
 * Applies the language chosen in the app's settings again whenever the configuration changes.
 */
public class AdditioListFragment extends ListFragment {

	/*Este metodo es aplicado para que todos los AdditioListFragment de la aplicacion tomen el idioma establecidos
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//get the chosen language from shared preferences
		String[] languages = Helper.loadLocalesText(getContext().getResources());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The default of -1 means no language was stored, and the current locale is kept; any
		// other value indexes into languages.
		int lang = sharedPreferences.getInt(Constants.LANGUAGE_KEY, -1);

		//Change language if necessary
		if(lang >= 0) Helper.changeCurrentLocale(getContext().getResources(),languages[lang]);
	}

	public void onContextMenuClosed() {}
}
