/*
 * Offers a choice of 1 to 30 days for the sync alert setting and saves the tapped value.
 * onActivityCreated builds the list once per fragment instance with the stored value marked. A tap
 * writes the chosen number into the Settings passed to newInstance, stores it through the DAO
 * session, notifies the target fragment with RESULT_OK and no intent, and closes the dialog.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melsavik.adapter.SyncDaysListAdapter;
import com.melsavik.adapter.SyncDaysListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.Settings;

import java.util.ArrayList;

public class SyncDaysDlgFragment extends CustomDialogFragment {

    private Context context;
    private ListView lv_SyncDays;
    private ArrayList<SyncDaysListItem> syncDaysListItems;
    private SyncDaysListAdapter syncDaysAdapter;
    /**
     * The setting that a tap writes and updates; it is read from the arguments in onCreate.
     */
    private Settings settings;
    /**
     * Number of rows offered, numbered from 1 up to this value.
     */
    private int SYNC_DAYS_LENGHT = 30;


    public static SyncDaysDlgFragment newInstance(Settings settings) {
        SyncDaysDlgFragment f = new SyncDaysDlgFragment();

        Bundle args = new Bundle();
        args.putSerializable("Settings", settings);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
        if (getArguments() != null) {
            if (getArguments().containsKey("Settings")) {
                settings = (Settings) getArguments().getSerializable("Settings");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The application context is kept here and used both for the adapter and for reaching
        // AppCommons and its DAO session.
        context = getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.dlgfragment_sync_days, container, false);
        lv_SyncDays = view.findViewById(R.id.lv_sync_days);
        lv_SyncDays.setDividerHeight(1);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setSmallDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppCommons app = ((AppCommons) context.getApplicationContext());
        if (!app.getIsTablet()) {
            setSmallDialogDimensions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The list and adapter are built only once; when this runs again with the adapter already
        // present, that adapter is simply set on the newly created list view.
        if (syncDaysAdapter == null) {
            syncDaysListItems = new ArrayList<>();
            for (int i = 1; i <= SYNC_DAYS_LENGHT; i++) {
                SyncDaysListItem item = new SyncDaysListItem();
                item.setSyncDays(i);
                // The stored value is read fresh from the DAO for each row. This local shadows the
                // settings field, which the click handler writes to.
                Settings settings = Settings.getSyncAlertDays(((AppCommons) context.getApplicationContext()).getDaoSession());
                int syncSelected = 5;
                try {
                    // A value that does not parse as an integer, including null, leaves the
                    // default of 5. For example "7" marks row 7, "abc" marks row 5, and "0" or a
                    // negative value marks no row because setSelected is then never called.
                    syncSelected = Integer.parseInt(settings.getValue());
                } catch (NumberFormatException e) {
                }
                if (syncSelected >= 1)
                    item.setSelected(syncSelected == i);
                syncDaysListItems.add(item);
            }
            syncDaysAdapter = new SyncDaysListAdapter(context, syncDaysListItems, R.layout.list_item_language, true);
        }
        lv_SyncDays.setAdapter(syncDaysAdapter);
        lv_SyncDays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The chosen number comes from the tapped row's ViewHolder, is formatted as a
                // decimal string and saved before the target is notified, so the target can read
                // the new value once it is called.
                SyncDaysListAdapter.ViewHolder holder = (SyncDaysListAdapter.ViewHolder) v.getTag();
                //STORE DB
                settings.setValue(String.format("%d", holder.getValue()));
                ((AppCommons) context.getApplicationContext()).getDaoSession().getSettingsDao().update(settings);

                //NOTIFY
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                //Dismiss
                dismiss();
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

}
