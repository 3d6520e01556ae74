/*
 * Shows a list of strings as a dropdown-style dialog placed next to an anchor point, and reports
 * the tapped row back to a target fragment. The caller builds it through newInstance with the
 * items, the anchor's x and y pixel coordinates and an extras bundle that may hold a "width" key.
 * onCreate reads those arguments, onResume sizes the window, and a layout listener places it
 * relative to the anchor once the view has real dimensions. A tap returns the caller's own bundle
 * plus "itemPosition" through onActivityResult and closes the dialog.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.adapter.SpinnerListAdapter;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class SpinnerDlgFragment extends DialogFragment {

    private ListView spinnerList;
    private SpinnerListAdapter spinnerListAdapter;
    private ArrayList<String> spinnerListItems;
    /**
     * Anchor coordinates: index 0 becomes the window x and index 1 the reference y in setPosition.
     */
    private int[] locations;
    private Bundle args = new Bundle();
    private Context context;
    /**
     * Stays null unless the arguments hold "width"; null makes onResume compute the width from the
     * screen.
     */
    private Integer spinnerWidth = null;
    /**
     * Lists with at least this many items get a fixed height of this many rows and scroll inside
     * it.
     */
    private int MAX_ITEMS = 10;
    private float HEIGHT_CORRECTION = 3.0f;
    private float POS_CORRECTION = 30f;

    private View rootView;
    private View.OnLayoutChangeListener onLayoutChangeListener;

    public static SpinnerDlgFragment newInstance(ArrayList<String> itemsList, int[] locations, Bundle args) {
        SpinnerDlgFragment f = new SpinnerDlgFragment();
        // The caller's bundle itself is filled and attached, so any extra keys it holds come back
        // in the result intent.
        args.putSerializable("itemsList", itemsList);
        args.putIntArray("locations", locations);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SpinnerDialog);

        if (getArguments() != null && getArguments().containsKey("locations"))
            locations = getArguments().getIntArray("locations");


        if (getArguments() != null && getArguments().containsKey("itemsList")) {
            spinnerListItems = (ArrayList<String>) getArguments().getSerializable("itemsList");
        } else {
            spinnerListItems = new ArrayList<>();
        }

        if (getArguments() != null && getArguments().containsKey("width")) {
            spinnerWidth = getArguments().getInt("width");
        }

        // Keeping the full arguments bundle means the result carries the caller's keys alongside
        // the chosen position.
        args = getArguments() != null ? getArguments() : new Bundle();

        // The breadcrumb is sent to Crashlytics only outside development builds.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("SpinnerDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        context = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.dlgfragment_spinner, container, false);
        spinnerList = (ListView) rootView.findViewById(R.id.lv_spinner_items);

        // Positions the window on the first two layout passes, then detaches itself so later
        // layouts leave the position alone.
        onLayoutChangeListener = new View.OnLayoutChangeListener() {
            private Boolean firstTime = true;
            private Boolean secondTime = firstTime;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(firstTime){
                    firstTime = false;
                    setPosition(getDialog().getWindow(), Math.abs(right-left), Math.abs(top-bottom));
                } else if(secondTime){
                    secondTime = false;
                    rootView.removeOnLayoutChangeListener(onLayoutChangeListener);
                    setPosition(getDialog().getWindow(), Math.abs(right-left), Math.abs(top-bottom));
                }
            }
        };

        rootView.addOnLayoutChangeListener(onLayoutChangeListener);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (spinnerListAdapter == null) {
            spinnerListAdapter = new SpinnerListAdapter(context, spinnerListItems, R.layout.list_item_spinner);
            spinnerList.setAdapter(spinnerListAdapter);
        }

        spinnerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();

                // The position is written into the shared arguments bundle, so a second tap before
                // dismissal would simply overwrite it.
                args.putSerializable("itemPosition", position);
                intent.putExtras(args);

                // A target fragment and request code must have been set by the caller before
                // showing, since the result goes only there.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();

            }
        });
        spinnerListAdapter.notifyDataSetChanged();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Configuration config = getResources().getConfiguration();
        Helper.getSmallestScreenWidth(context);

        int dialogWidth ;
        if (spinnerWidth != null) {
            dialogWidth = spinnerWidth;
        } else {
            float differenceFactor = ((AppCommons)context.getApplicationContext()).getIsTablet() ? 0.8F : 1F;
            // Example: on a tablet with smallestScreenWidthDp 600, the width is 600 * 0.85 * 0.8 =
            // 408 dp, converted to pixels.
            dialogWidth = (int)(config.smallestScreenWidthDp * 0.85F * differenceFactor
                    * getResources().getDisplayMetrics().density);
        }

        int itemHeight = (int) context.getResources().getDimension(R.dimen.spinner_list_item_height);
        // Example: 4 items with a 48 px row give 4 * (48 + 3) = 204 px; 15 items give 48 * 10 =
        // 480 px; an empty list gives 0.
        int dialogHeight = spinnerListItems != null && spinnerListItems.size() < MAX_ITEMS ?
                (int)(spinnerListItems.size() * (itemHeight + HEIGHT_CORRECTION)) : itemHeight * MAX_ITEMS;


        Window window = getDialog().getWindow();
        // The decor stays hidden while it is resized and moved, and is shown again 150 ms later.
        window.getDecorView().setVisibility(View.INVISIBLE);

        // Show the dialog again after a short delay
        window.getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                window.getDecorView().setVisibility(View.VISIBLE);
            }
        }, 150);
        window.setLayout(dialogWidth, dialogHeight);
    }

    private void setPosition(Window window, int dialogWidth, int dialogHeight){
        window.setGravity(Gravity.TOP | Gravity.LEFT);

        WindowManager.LayoutParams params = window.getAttributes();

        //place the dialog above the anchor view, or below it when there is no room above
        int reqHeight = this.locations[1] - dialogHeight - (int)POS_CORRECTION;
        reqHeight = reqHeight > 0 ? reqHeight : locations[1] + 5;

        params.x = this.locations[0];
        params.y = reqHeight;
        window.setAttributes(params);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The stored anchor coordinates belong to the old configuration, so the dialog closes
        // instead of being re-placed.
        dismiss();
    }
}
