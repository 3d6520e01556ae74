/*
 * Shows a list of app languages and, when one is tapped, saves its index, switches the app locale
 * and reports back to the target fragment. onCreateView inflates the layout and keeps the
 * application context and the list view. onActivityCreated builds the items once, pairing each
 * display name with its locale string by array position, and wires the click handler. Resizing
 * happens in onResume, and again on configuration changes but only on phones.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melsavik.adapter.LanguageListAdapter;
import com.melsavik.adapter.LanguageListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;

import java.util.ArrayList;

public class ChangeLanguageDlgFragment extends CustomDialogFragment {
    /**
     * Application context from onCreateView, used for preferences and the adapter so they do not
     * hold the activity.
     */
    private Context context;
    /**
     * Kept so the click handler can look up the chosen item's locale by list position.
     */
    private ArrayList<LanguageListItem> languageListItems;

    private LanguageListAdapter languageAdapter;
    private ListView lvLanguage;

    public static ChangeLanguageDlgFragment newInstance() {
        return new ChangeLanguageDlgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog shows its content, which is why
        // it is done here and not after inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        context = getActivity().getApplicationContext();

        View rootView = inflater.inflate(R.layout.dlgfragment_change_language, container, false);

        lvLanguage = rootView.findViewById(R.id.lv_language);
        // Divider height is in pixels, so this is a one-pixel line whatever the screen density.
        lvLanguage.setDividerHeight(1);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setSmallDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tablets keep the size set in onResume; only phones are resized again, for example after
        // rotation.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setSmallDialogDimensions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter survives view recreation while the fragment instance lives, so the list and
        // its selection state are built only the first time.
        if (languageAdapter == null) {
            String[] languages = loadLanguagesText();
            String[] locales = loadLocalesText();
            languageListItems = new ArrayList<>();
            // languages and locales are matched by index, so both loaders must list the same
            // number of entries in the same order.
            for (int i = 0; i < languages.length; i++) {
                LanguageListItem item = new LanguageListItem();
                item.setLanguage(languages[i]);
                item.setLocale(locales[i]);
                int languageSelected = PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt(Constants.LANGUAGE_KEY, -1);
                // A stored index wins. With the default -1, which means nothing was ever saved,
                // the item whose locale string equals the current configuration's language code is
                // marked instead.
                if (languageSelected >= 0) {
                    item.setSelected(languageSelected == i);
                } else {
                    String language = getResources().getConfiguration().locale.getLanguage();
                    item.setSelected(language.equals(locales[i]));
                }
                languageListItems.add(item);
            }
            languageAdapter = new LanguageListAdapter(context, languageListItems, R.layout.list_item_language, true);
        }
        lvLanguage.setAdapter(languageAdapter);

        lvLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LanguageListAdapter.ViewHolder holder = (LanguageListAdapter.ViewHolder) view.getTag();
                holder.getValue();

                // The preference stores the list position, not the locale, so reordering the
                // loader arrays changes which language a saved value means.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt(Constants.LANGUAGE_KEY, position).commit();

                Helper.changeCurrentLocale(getActivity().getBaseContext().getResources(),
                        languageListItems.get(position).getLocale());
                // Expects the caller to have set a target fragment; the result carries no Intent,
                // so the receiver only learns that the language changed.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                dismiss();
            }
        });
        super.onActivityCreated(savedInstanceState);
    }

    private String[] loadLanguagesText()
    {
        String[] languages = {
                getString(R.string.language_english),
                getString(R.string.language_spanish),
                getString(R.string.language_catalan),
                getString(R.string.language_galician),
                getString(R.string.language_euskara),
                getString(R.string.language_french),
                getString(R.string.language_portuguese),
                getString(R.string.language_italian)
        };
        return languages;
    }

    /**
     * The first entry is the locale for English and must line up with language_english in
     * loadLanguagesText.
     */
    private String[] loadLocalesText()
    {
        String[] locales = {
                getString(R.string.language),
                getString(R.string.settings_locale_es),
                getString(R.string.settings_locale_ca),
                getString(R.string.settings_locale_gl),
                getString(R.string.settings_locale_eu),
                getString(R.string.settings_locale_fr),
                getString(R.string.settings_locale_pt),
                getString(R.string.settings_locale_it)
        };
        return locales;
    }

}
