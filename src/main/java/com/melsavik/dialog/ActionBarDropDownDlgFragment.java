/*
 * Shows a borderless, undimmed dropdown dialog that lists titled actions and anchors itself to a
 * parent view. Callers set it up through the setters before it is shown. onCreateView inflates the
 * layout hidden, and initializeViews fills the list and wires the click handlers. A one-shot
 * layout listener then positions the window once the root has a size, and reveals the content
 * after a short delay. Picking a row runs its paired Runnable and dismisses the dialog.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.adapter.DropDownListAdapter;
import com.melsavik.additio.R;
import com.melsavik.domain.Constants;
import com.melsavik.model.Tab;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class ActionBarDropDownDlgFragment extends DialogFragment {

	private ActionBarDropDownDlgFragment self = this;

	protected View rootView;
	protected LayoutInflater mInflater;
	protected Context mContext;
	private View.OnLayoutChangeListener onLayoutChangeListener;
	protected View parentView;
	/**
	 * Row positions in the list match indexes here, because titles are copied in the same order;
	 * addOptions replaces this list rather than appending to it.
	 */
	protected ArrayList<Pair<String, Runnable>> options = new ArrayList<>();
	protected ArrayList<Tab> tabs = new ArrayList<>();
	/**
	 * Null means the list height is not capped.
	 */
	private Integer maxOptions;
	private Integer selectedItem;
    private Boolean showAddButton = false;
    private Boolean isOthersMenu = true;

	private Runnable addButtonAction;

	public ActionBarDropDownDlgFragment() {
	}

	public void setParentView (View parentView) {
		this.parentView = parentView;
	}

	public void addOptions(ArrayList<Pair<String, Runnable>> options) {

		this.options = options;
	}

	public void setMaxOptions(int maxOptions) {
		this.maxOptions = maxOptions;
	}

	public void addTabs(ArrayList<Tab> tabs) {

		this.tabs = tabs;
	}

	public void setSelectedItem(Integer selectedItem) {
		this.selectedItem = selectedItem;
	}

    public void setShowAddButton(Boolean showAddButton) {
        this.showAddButton = showAddButton;
    }

    public void setAddButtonAction (Runnable action) {
        this.addButtonAction = action;
    }

    public void setIsOthersMenu(Boolean isOthersMenu) {
        this.isOthersMenu = isOthersMenu;
    }

    /**
     * Subclasses may override this to supply another layout; initializeViews looks up lv_option in
     * it, and also ll_add_option and iv_add_button when the add button is shown.
     */
    public View onBindContextualMenuView(LayoutInflater inflater, ViewGroup container, boolean attachToRoot) {
		return inflater.inflate(R.layout.list_action_bar_tabs, container, attachToRoot);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.GridDefaultDialog);

		if (!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("ActionBarDropDownDlgFragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		Window window = getDialog().getWindow();
		// requestFeature has to run before any content is set on the window, which is why the
		// window is set up ahead of inflating the view.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mContext = getActivity().getApplicationContext();

		mInflater = inflater;

		rootView = onBindContextualMenuView(inflater, container, false);
		// The view stays hidden until setPosition has moved the window, so it is never seen at its
		// default position first.
		rootView.setVisibility(View.INVISIBLE);

		initializeViews();

		return rootView;
	}

	public void initializeViews() {

        if(showAddButton) {
            LinearLayout llAddOption = (LinearLayout) rootView.findViewById(R.id.ll_add_option);
            llAddOption.setVisibility(View.VISIBLE);
            ImageView ivAddButton = (ImageView) rootView.findViewById(R.id.iv_add_button);
            // Without an action the add icon is still shown but does nothing when tapped.
            if (addButtonAction != null) {
                ivAddButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addButtonAction.run();
                        dismiss();
                    }
                });
            }
        }

		onLayoutChangeListener = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
									   int oldTop, int oldRight, int oldBottom) {

				if (getDialog() == null)
					return;

				// The listener removes itself on the first layout, so positioning runs once here;
				// later moves come only from onConfigurationChanged.
				rootView.removeOnLayoutChangeListener(onLayoutChangeListener);
                ActionBarDropDownDlgFragment.this.setPosition(getDialog().getWindow());
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootView.setVisibility(View.VISIBLE);
                    }
                }, 300);
			}
		};
		rootView.addOnLayoutChangeListener(onLayoutChangeListener);

		final ArrayList<String> titles = new ArrayList<>();

		for (Pair<String, Runnable> item : options) {
			titles.add(item.first);
		}

		ListView menuList = (ListView) rootView.findViewById(R.id.lv_option);

		// Only the first tab's group is checked; an empty tabs list gives false.
		Boolean hasSkill = (tabs.size() > 0 && (tabs.get(0).getGroup().hasSkillsEnabled() || tabs.get(0).getGroup().getSpecificSkillsEnabled() || tabs.get(0).getGroup().hasStandardsEnabled()));

		if(!isOthersMenu && hasSkill) {
			ViewGroup.LayoutParams params = menuList.getLayoutParams();
			params.width = getResources().getDimensionPixelSize(R.dimen.dropdown_menu_width);
			menuList.setLayoutParams(params);
		}

		// With 8 titles and maxOptions 5, for example, the list is 5 × action_bar_option_height
		// tall and the remaining rows scroll; with 5 or fewer titles the layout's own height is
		// kept.
		if (maxOptions != null && titles.size() > maxOptions) {
			ViewGroup.LayoutParams params = menuList.getLayoutParams();
			params.height = getResources().getDimensionPixelSize(R.dimen.action_bar_option_height) * maxOptions;
			menuList.setLayoutParams(params);
		}

		DropDownListAdapter adapter = new DropDownListAdapter(mContext, titles, tabs, R.layout.action_bar_dropdown_item);
		adapter.setSelectedItem(selectedItem);
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// The clicked position indexes options directly; a null pair or null Runnable just
				// dismisses the dialog.
				Pair<String, Runnable> item = options.get(position);

				if (item != null && item.second != null) {
					item.second.run();
				}

				self.dismiss();
			}
		});
	}

	/**
	 * This centres the dropdown horizontally on the parent; for example, a parent at x=100 with
	 * width 40 and a root width of 200 gives x = 100 − 100 + 20 = 20. y starts at the parent's
	 * vertical middle. Without parentView the window keeps its default placement.
	 */
	protected void setPosition(Window window) {
		if (parentView != null) {
			window.setGravity(Gravity.TOP | Gravity.LEFT);
			WindowManager.LayoutParams params = window.getAttributes();
			int[] pos = new int[2];
			parentView.getLocationInWindow(pos);
			params.x = pos[0] - rootView.getWidth() / 2 + parentView.getWidth() / 2;
			params.y = pos[1] + parentView.getHeight() / 2;
			window.setAttributes(params);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change such as rotation, the parent's location in the window can
		// change, so the anchor is recomputed.
		setPosition(getDialog().getWindow());
	}
}
