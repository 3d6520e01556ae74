/*
 * Builds a contextual action menu for a planning section, shown as a dialog tinted with the group
 * color and placed left of an anchor point on screen. The factories store the anchor position,
 * color and a resources flag in the arguments. onBindContextualMenuView reads them and fills three
 * insertion-ordered maps: label to action id, action id to icon, and action id to enabled flag. It
 * then registers with the base class only the options that pass optionValid. getOptionView renders
 * each registered label as an icon, and getActionByPosition maps a clicked position back to its
 * action id by skipping options marked disabled, so registration order and the status map must
 * stay in step.
 */
package com.melsavik.dialog;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.ClipboardManager;
import com.melsavik.helper.Helper;
import com.melsavik.model.PlanningSection;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class PlanningSectionMenuDlgFragment extends
        ContextualMenuBaseDlgFragment {

    /**
     * Action id to whether the option was added to the menu. Every entry starts true and is set
     * false for filtered-out options, so the true entries match the added options in order.
     */
    private LinkedHashMap<Integer, Boolean> optionsStatus = new LinkedHashMap<Integer, Boolean>();
    /**
     * Action id to the drawable shown as its icon.
     */
    private LinkedHashMap<Integer, Integer> optionsIcons = new LinkedHashMap<Integer, Integer>();
    /**
     * Localized label to action id. Because it is keyed by label text, two actions with the same
     * label would collapse into one entry.
     */
    private LinkedHashMap<String, Integer> options = new LinkedHashMap<String, Integer>();
    private View backgroundView;
    /**
     * Tint for the inner background and the root drawable. It falls back to the app red when no
     * color argument is given.
     */
    private int groupColor;
    private ClipboardManager clipboardManager;
    /**
     * Defaults to true and stays true when the argument is absent.
     */
    private boolean resourcesEnabled = true;

    /**
     * Anchors at the view's center and sets neither color nor resourcesEnabled, so the bind step
     * logs both as missing and uses their defaults.
     */
    public static PlanningSectionMenuDlgFragment newInstance(View view) {
        PlanningSectionMenuDlgFragment f = new PlanningSectionMenuDlgFragment();
        Bundle args = new Bundle();
        args.putIntArray("locations",
                Helper.getViewCenterPositionOnScreen(view));
        f.setArguments(args);
        return f;
    }

    /**
     * Anchors at the view's right edge. setPosition then places the dialog's right side just left
     * of that point.
     */
    public static PlanningSectionMenuDlgFragment newInstance(View view, int color,
                                                             boolean resourcesEnabled) {
        PlanningSectionMenuDlgFragment f = new PlanningSectionMenuDlgFragment();
        Bundle args = new Bundle();
        args.putIntArray("locations",
                Helper.getViewRightPositionOnScreen(view));
        args.putInt("color", color);
        args.putBoolean("resourcesEnabled", resourcesEnabled);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onBindContextualMenuView(LayoutInflater inflater,
                                         ViewGroup container, boolean forcePortraitMode) {
        View v = null;

        // Arguments are read here, not in onCreate. clipboardManager must be fetched before the
        // option loop because optionValid depends on it.
        v = inflater.inflate(R.layout.dlgfragment_planningsection_contextual_menu,
                container, false);

        if (getArguments() != null && getArguments().containsKey("color")) {
            groupColor = getArguments().getInt("color");
        } else {
            Log.e("PlanningSectionMenuDlgFragment",
                    "groupColor param not must be assigned");
            groupColor = ContextCompat.getColor(mContext, R.color.additio_red);
        }

        if (getArguments() != null
                && getArguments().containsKey("resourcesEnabled")) {
            resourcesEnabled = getArguments().getBoolean("resourcesEnabled",
                    true);
        } else {
            Log.e("PlanningSectionMenuDlgFragment",
                    "resourcesEnabled param not must be assigned");
        }

        // The application context is cast to AppCommons, so the app must run with that Application
        // class.
        clipboardManager = ((AppCommons) mContext.getApplicationContext())
                .getClipboardManager();

        backgroundView = v
                .findViewById(R.id.planning_section_contextual_menu);

        initializeOptions();

        // Labels are visited in insertion order: resources, delete, copy, paste. For example, with
        // resourcesEnabled false and no copied section, only delete and copy are added, and the
        // status of resources and paste becomes false.
        for (String optionStr : options.keySet()) {
            Integer optionInteger = options.get(optionStr);
            if (optionValid(optionInteger)) {
                super.addOption(optionStr);
            } else {
                optionsStatus.put(optionInteger, false);
            }
        }

        return v;
    }

    @Override
    protected float getMaxLayoutColumns(){
        // Returns the mini action button size from dimension resources, in pixels as a float.
        return getActivity().getResources().getDimension(R.dimen.planning_section_action_button_mini_size);
    }

    private boolean optionValid(Integer optionId) {
        // Options other than resources and paste are always valid. Resources needs
        // resourcesEnabled, and paste needs the clipboard to hold a PlanningSection. The clipboard
        // check runs on every call, even for options that do not need it.
        boolean clipboard = clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<>(PlanningSection.class));
        return  ((!optionId.equals(R.id.action_planningsection_resources) && !optionId.equals(R.id.action_planningsection_paste)) ||
                (optionId.equals(R.id.action_planningsection_resources) && resourcesEnabled) ||
                (optionId.equals(R.id.action_planningsection_paste) && clipboard));
    }

    @Override
    public ViewGroup onBindOptionsContainerView(View v) {
        return (ViewGroup) v.findViewById(R.id.planning_section_contextual_menu_items);
    }

    @Override
    public void initializeViews() {
        // Sets the horizontal gap that setPosition subtracts: the fake handler width in pixels,
        // truncated by the cast, plus 5. A 12.6 px width therefore gives 17.
        DIALOG_OFFSET_X = (int) mContext.getResources().getDimension(R.dimen.planning_section_fake_handler_width);
        DIALOG_OFFSET_X = DIALOG_OFFSET_X + 5;
        super.initializeViews();
        backgroundView.setBackgroundColor(groupColor);
        // MULTIPLY recolors the root's background drawable with the group color while keeping its
        // shape. The inner background view is filled flat instead.
        rootView.getBackground().setColorFilter(groupColor,
                PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public View getOptionView(int position, boolean isLastElement, String option) {
        // Inflates one row per call with a null parent. The label is set but hidden, so only the
        // icon shows. The action id is found by label text, and Picasso loads the icon into the
        // image, falling back to the planning menu icon on error.
        ViewGroup layout = (ViewGroup) mInflater.inflate(
                R.layout.view_planningsection_contextual_menu_option, null, false);
        ImageView iv = (ImageView) layout.findViewById(R.id.img_option1);
        TextView tv = (TextView) layout.findViewById(R.id.tv_option1);
        tv.setTextColor(Color.WHITE);
        tv.setVisibility(View.GONE);
        tv.setText(option);
        Integer actionId = options.get(option);
        if (optionsIcons.containsKey(actionId)) {
            Integer optionIconId = optionsIcons.get(actionId);
            Picasso.with(mContext).load(optionIconId).error(R.drawable.mnu_planning)
                    .into(iv);
        }
        return layout;
    }

    public int getActionByPosition(int position) {

        // Keeps only the statuses that are true, in insertion order, and returns the action id at
        // position. Since disabled options were never added, position counts only the shown
        // options. For example, with resources hidden and paste shown, position 0 is delete and
        // position 2 is paste. An out-of-range position throws IndexOutOfBoundsException.
        List<Map.Entry<Integer, Boolean>> filterList = new ArrayList<Map.Entry<Integer, Boolean>>(Collections2.filter(optionsStatus.entrySet(),
                new Predicate<Map.Entry<Integer, Boolean>>() {

                    @Override
                    public boolean apply(Map.Entry<Integer, Boolean> entry) {
                        return entry.getValue();
                    }
                }));

        return filterList.get(position).getKey();
    }

    public <K, T> T getElementAt(Map<K, T> map, int index) {
        // index is decremented alongside the iterator, and the value is returned where it reaches
        // zero. A negative or too-large index yields null, while index 1 on a map starting with
        // resources then delete yields delete's value.
        for (Iterator<Map.Entry<K, T>> it = map.entrySet().iterator(); it.hasNext(); index--) {
            Map.Entry<K, T> entry = it.next();
            if (index == 0) return entry.getValue();
        }
        return null;
    }

    @Override
    protected void setPosition(Window window, int width, int height){
        // Put the dialog in the requested location
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams wlmp = window.getAttributes();
        getScreenParams();

        // locations holds the anchor x and y. The window's top-left is set so its right edge sits
        // DIALOG_OFFSET_X left of the anchor and its vertical middle lies on the anchor. For
        // example, anchor (800, 400), width 200, height 100 and offset 17 give x 583 and y 350.
        wlmp.x = locations[0] - width - DIALOG_OFFSET_X;
        wlmp.y = locations[1] - (height / 2);

        window.setAttributes(wlmp);
    }

    private void initializeOptions() {

        // Fills the three maps in the same action order. Because put overwrites, a repeated call
        // replaces entries instead of adding duplicates, and every status is reset to true before
        // the filter loop marks some false.
        optionsIcons.put(R.id.action_planningsection_resources,
                R.drawable.ic_planningsection_resource);
        optionsIcons.put(R.id.action_planningsection_delete,
                R.drawable.ic_planningsection_delete);
        optionsIcons.put(R.id.action_planningsection_copy,
                R.drawable.ic_planningsection_copy);
        optionsIcons.put(R.id.action_planningsection_paste,
                R.drawable.ic_planningsection_paste);

        options.put(getString(R.string.menu_files), R.id.action_planningsection_resources);
        options.put(getString(R.string.delete), R.id.action_planningsection_delete);
        options.put(getString(R.string.copy), R.id.action_planningsection_copy);
        options.put(getString(R.string.paste), R.id.action_planningsection_paste);


        optionsStatus.put(R.id.action_planningsection_resources, true);
        optionsStatus.put(R.id.action_planningsection_delete, true);
        optionsStatus.put(R.id.action_planningsection_copy, true);
        optionsStatus.put(R.id.action_planningsection_paste, true);
    }
}
