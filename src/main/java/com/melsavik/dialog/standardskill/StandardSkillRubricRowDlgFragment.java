/*
 * Lets the user pick standards or skills for a rubric row on two pages of a non-swipeable pager:
 * page 0 lists groups, and page 1 lists the items of the group the user clicked. onCreate reads
 * the arguments that newInstance packs, which are the type, both preselection lists and the rubric
 * row. onCreateView takes the DAOs from the application's DaoSession. initializeViewsByType
 * creates or restores the two child page fragments and connects group clicks to the page switch.
 * Saving compares the groups page's current and initial selections and, if they differ, sends the
 * result to the target fragment; cancelling with changes asks for confirmation first.
 */
package com.melsavik.dialog.standardskill;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.melsavik.adapter.PagerAdapter;
import com.melsavik.adapter.StandardSkillGroupItem;
import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.SerializableContainer;
import com.melsavik.model.ColumnConfigSkillDao;
import com.melsavik.model.ColumnConfigStandardDao;
import com.melsavik.model.DaoSession;
import com.melsavik.model.RubricRow;
import com.melsavik.model.SkillDao;
import com.melsavik.model.StandardDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StandardSkillRubricRowDlgFragment extends StandardSkillBaseDlgFragment {

	/**
	 * Keys shared by the argument Bundle from newInstance and the result Bundle from onSaveAction;
	 * the rubric row uses the literal key "RubricRow" in both.
	 */
	public static final String TAG_TYPE = "tag_type";
    public static final String TAG_ITEMS = "tag_items";
	public static final String TAG_STANDARD_ITEMS = "tag_standard_items";

	protected ColumnConfigSkillDao mColumnConfigSkillDao;
	protected ColumnConfigStandardDao mColumnConfigStandardDao;
	protected SkillDao mSkillDao;
	protected StandardDao mStandardDao;

	private StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment mStandardsSkillsGroupPagerGroupStandardSkills;
	private StandardSkillRubricRowPagerStandardSkillsDlgFragment mStandardsSkillsGroupPagerStandardSkills;

    /**
     * Lets the anonymous listeners below reach this fragment's methods directly.
     */
    private StandardSkillRubricRowDlgFragment self = this;
    /**
     * Preselected items handed to the groups page, filled from TAG_ITEMS in onCreate.
     */
    private List<StandardSkillItem> selectedItems = new ArrayList<StandardSkillItem>();
	/**
	 * Preselected items handed to the items page, filled from TAG_STANDARD_ITEMS in onCreate.
	 */
	private List<StandardSkillItem> selectedStandardItems = new ArrayList<StandardSkillItem>();
    /**
     * initializeViewsByType reads this row's title, so it must be non-null by then.
     */
    private RubricRow rubricRow;

	
	@BindView(R.id.pager) NonSwipeableViewPager pager;


	/**
	 * Creates a new StandardSkillRubricRowDlgFragment
	 *
	 * @param type        The type of the StandardSkills shown in the lists
	 * @param rubricRow   The rubricRow of the StandardSkills
	 * @param skillsItems A list of the StandardSkillItem that should be marked
	 *                    as selected.
	 */
	public static StandardSkillRubricRowDlgFragment newInstance(int type,
																RubricRow rubricRow, List<StandardSkillItem> skillsItems) {
		// Passes an empty list, so the items page starts with nothing preselected.
		return StandardSkillRubricRowDlgFragment.newInstance(type, rubricRow, skillsItems, new ArrayList<StandardSkillItem>());
	}

	/**
	 * Creates a new StandardSkillRubricRowDlgFragment
	 *
	 * @param type        The type of the StandardSkills shown in the lists
	 * @param rubricRow   The rubricRow of the StandardSkills
	 * @param skillsItems A list of the StandardSkillItem that should be marked
	 *                    as selected. (groups)
	 * @param standardSkillItems A list of the StandardSkillItem that should be marked
	 *                    as selected. (standards)
	 */
	public static StandardSkillRubricRowDlgFragment newInstance(int type,
																RubricRow rubricRow, List<StandardSkillItem> skillsItems, List<StandardSkillItem> standardSkillItems) {
		final StandardSkillRubricRowDlgFragment f = new StandardSkillRubricRowDlgFragment();
		final Bundle args = new Bundle();
		args.putInt(TAG_TYPE, type);
		// The lists are wrapped so putSerializable can store them; onCreate unwraps them with
		// getItems.
		args.putSerializable(TAG_ITEMS, new SerializableContainer<>(skillsItems));
		args.putSerializable(TAG_STANDARD_ITEMS, new SerializableContainer<>(standardSkillItems));
		args.putSerializable("RubricRow", rubricRow);
		f.setArguments(args);
		return f;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each argument is read only if its key is present; a missing key keeps the field's
        // default, such as an empty list or a null rubric row.
        if (getArguments() != null && getArguments().containsKey(TAG_TYPE)) {
            setType(getArguments().getInt(TAG_TYPE));
        }
        if (getArguments() != null && getArguments().containsKey(TAG_ITEMS)) {
            SerializableContainer<StandardSkillItem> serializableContainer = (SerializableContainer<StandardSkillItem>) getArguments().getSerializable(TAG_ITEMS);
            if (serializableContainer != null) {
                // Clearing first makes the list hold exactly the argument's items instead of
                // adding to earlier contents.
                selectedItems.clear();
                selectedItems.addAll(serializableContainer.getItems());
            }
        }
		if (getArguments() != null && getArguments().containsKey(TAG_STANDARD_ITEMS)) {
			SerializableContainer<StandardSkillItem> serializableContainer = (SerializableContainer<StandardSkillItem>) getArguments().getSerializable(TAG_STANDARD_ITEMS);
			if (serializableContainer != null) {
				selectedStandardItems.clear();
				selectedStandardItems.addAll(serializableContainer.getItems());
			}
		}
        if (getArguments() != null && getArguments().containsKey("RubricRow") && getArguments().getSerializable("RubricRow") != null) {
            rubricRow = (RubricRow) getArguments().getSerializable("RubricRow");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		final View inflaterView = super.onCreateView(inflater, container, savedInstanceState);

		// The application context must be an AppCommons, which supplies the DaoSession; any other
		// Application class makes this cast throw ClassCastException.
		AppCommons aplicacion = (AppCommons) mContext.getApplicationContext();
		DaoSession daoSession = aplicacion.getDaoSession();
		mStandardDao = daoSession.getStandardDao();
		mSkillDao = daoSession.getSkillDao();
		mColumnConfigStandardDao = daoSession.getColumnConfigStandardDao();
		mColumnConfigSkillDao = daoSession.getColumnConfigSkillDao();

		return inflaterView;
	}

	@Override
	protected void initializeViewsByType(Bundle savedInstanceState) {

		// The info text is built from the rubric row title but then hidden.
		String infoText = getString(R.string.selectModal_rubricRow) + " " + rubricRow.getTitle();
        txtInfoTarget.setText(infoText);
        txtInfoTarget.setVisibility(View.GONE);

		// Type 0 gives the key skills title, 1 the standards title and 2 the specific skills
		// title, on both the default and the back header; any other value leaves both titles
		// unchanged.
		switch (self.getType()) {
			case 0:
				txtTitle.setText(getString(R.string.selectModal_selectKeySkills_title));
				txtTitleBack.setText(getString(R.string.selectModal_selectKeySkills_title));
				break;
			case 1:
				txtTitle.setText(getString(R.string.selectModal_selectStandards_title));
				txtTitleBack.setText(getString(R.string.selectModal_selectStandards_title));
				break;
			case 2:
				txtTitle.setText(getString(R.string.selectModal_selectSpecificSkills_title));
				txtTitleBack.setText(getString(R.string.selectModal_selectSpecificSkills_title));
				break;
		}

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From page 1 this goes to page 0; on page 0 it asks for index -1, which
				// changePagerPage ignores.
				changePagerPage(pager.getCurrentItem() - 1);
			}
		});

		// On first creation, new page fragments receive the preselection lists. After recreation,
		// the instances stored by onSaveInstanceState are fetched from the child FragmentManager
		// under their class names, and the listeners below are attached to them again.
		if (savedInstanceState == null) {
			mStandardsSkillsGroupPagerGroupStandardSkills = StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment.newInstance(getType(), selectedItems);
			mStandardsSkillsGroupPagerStandardSkills = StandardSkillRubricRowPagerStandardSkillsDlgFragment.newInstance(getType(), selectedStandardItems);
		} else {
			mStandardsSkillsGroupPagerGroupStandardSkills = (StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment) getChildFragmentManager().getFragment(savedInstanceState, StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment.class.getName());
			mStandardsSkillsGroupPagerStandardSkills = (StandardSkillRubricRowPagerStandardSkillsDlgFragment) getChildFragmentManager().getFragment(savedInstanceState, StandardSkillRubricRowPagerStandardSkillsDlgFragment.class.getName());
		}

		// A group click loads that group into page 1 and shows it.
		mStandardsSkillsGroupPagerGroupStandardSkills.setCollectionInterface(new StandardSkillGroupDlgFragment.StandardSkillGroupItemInterface() {
			@Override
			public void onStandardSkillGroupItemClick(StandardSkillGroupItem selectedStandardSkillGroupItem) {
				changePagerPage(1, selectedStandardSkillGroupItem);
			}
		});

		mStandardsSkillsGroupPagerStandardSkills.setCollectionInterface(new StandardSkillGroupDlgFragment.StandardSkillItemInterface() {
			@Override
			public void onStandardSkillItemClickToggle(StandardSkillGroupItem selectedStandardSkillGroupItem, List<StandardSkillItem> standardSkillItemsSelected) {
				// Each toggle stores how many of the group's children are selected, so three
				// checked items set the count to 3; page 0 refreshes when the user returns to it.
				selectedStandardSkillGroupItem.setChildrenSelectedCount(standardSkillItemsSelected.size());
			}
		});
		// The order of addFragment fixes the page indexes, with groups at 0 and items at 1, which
		// changePagerPage relies on.
		PagerAdapter standardsSkillsPagerAdapter = new PagerAdapter(getChildFragmentManager());
		standardsSkillsPagerAdapter.addFragment(mStandardsSkillsGroupPagerGroupStandardSkills);
		standardsSkillsPagerAdapter.addFragment(mStandardsSkillsGroupPagerStandardSkills);
		pager.setAdapter(standardsSkillsPagerAdapter);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Catches only ACTION_DOWN of the back key and returns true to consume it, so the default
		// dismiss does not run and back goes through onCancelAction's confirmation; other key
		// events return false.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					self.onCancelAction();
					return true;
				}
				return false;
			}
		});

		return dialog;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones the getFragment calls in initializeViewsByType use.
		getChildFragmentManager().putFragment(outState, StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment.class.getName(), mStandardsSkillsGroupPagerGroupStandardSkills);
		getChildFragmentManager().putFragment(outState, StandardSkillRubricRowPagerStandardSkillsDlgFragment.class.getName(), mStandardsSkillsGroupPagerStandardSkills);
	}

	@Override
	protected void onBindViewByType(ViewGroup frameLayout) {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
	      Context.LAYOUT_INFLATER_SERVICE
	    );

		// Inflates with no parent, so the layout root's own layout params are not applied when it
		// is added to frameLayout.
		frameLayout.addView(inflater.inflate(R.layout.dlgfragment_standardskill_rubric_row, null));
	
	}

	@Override
	protected void setColorToViewsByType() {
        super.setColorToViews(ContextCompat.getColor(mContext, R.color.additio_red));
	}

    /**
     * The selection is read from the groups page, not from the items page.
     */
    public List<StandardSkillItem> getStandardSkillItemSelected() {
        return self.mStandardsSkillsGroupPagerGroupStandardSkills.getStandardSkillItemSelected();
    }

    public List<StandardSkillItem> getStandardSkillItemSelectedBefore() {
        return self.mStandardsSkillsGroupPagerGroupStandardSkills.getStandardSkillItemSelectedBefore();
    }

	public void changePagerPage(Integer index) {
		changePagerPage(index, null);
	}

	/**
	 * Index 0 shows the default header and refreshes the groups page so counts changed on page 1
	 * appear. Index 1 loads the given group into the items page before showing it under the back
	 * header. Any other index does nothing, and a null index throws NullPointerException when the
	 * switch unboxes it.
	 */
	public void changePagerPage(Integer index, StandardSkillGroupItem standardSkillGroupItem) {
		switch (index) {
			case 0:
				vHeaderDefault.setVisibility(View.VISIBLE);
				vHeaderBack.setVisibility(View.GONE);
				pager.setCurrentItem(0);
				mStandardsSkillsGroupPagerGroupStandardSkills.refresh();
				break;
			case 1:
				mStandardsSkillsGroupPagerStandardSkills.update(standardSkillGroupItem);
				vHeaderDefault.setVisibility(View.GONE);
				vHeaderBack.setVisibility(View.VISIBLE);
				pager.setCurrentItem(1);
				break;
		}
	}

	@Override
	protected void onSaveAction() {
        // Without changes the dialog closes without sending a result.
        if (self.hasChanges()) {

            List<StandardSkillItem> itemsSelected = self.getStandardSkillItemSelected();

            Bundle bundle = new Bundle();
            bundle.putSerializable(TAG_TYPE, self.getType());
            bundle.putSerializable(TAG_ITEMS, new SerializableContainer<>(itemsSelected));
            bundle.putSerializable("RubricRow", rubricRow);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            // A target fragment must be set before the dialog is shown; the result goes directly
            // to that fragment's onActivityResult with the target request code.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

            self.dismiss();

        } else {
            self.dismiss();
        }
	}

	@Override
	protected void onCancelAction() {

		if (self.hasChanges()) {

			// Positive dismisses the dialog and discards the changes; negative keeps the dialog
			// open.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							self.dismiss();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};
			CustomAlertDialog alert = new CustomAlertDialog(self, listener);
			alert.showConfirmDialog(
					getString(R.string.alert),
					getString(R.string.closeWithoutSave_message));

		} else {

			self.dismiss();

		}
	}

	/**
	 * Sorts both passed lists in place by id before comparing, so the same items in a different
	 * order count as unchanged; for example, ids [5,2] and [2,5] both become [2,5]. An item with a
	 * null id throws NullPointerException during the sort.
	 */
	private boolean checkChangesOnSelectedItems(List<StandardSkillItem> selectedItemsNew, List<StandardSkillItem> selectedItemsOld) {

		// Order Lists before compare
		Collections.sort(selectedItemsNew, new Comparator<StandardSkillItem>() {
			@Override
			public int compare(StandardSkillItem standardSkillItem, StandardSkillItem t1) {
				return standardSkillItem.getId().compareTo(t1.getId());
			}
		});
		Collections.sort(selectedItemsOld, new Comparator<StandardSkillItem>() {
			@Override
			public int compare(StandardSkillItem standardSkillItem, StandardSkillItem t1) {
				return standardSkillItem.getId().compareTo(t1.getId());
			}
		});

		final boolean equal = self.compareSelectedItems(selectedItemsNew, selectedItemsOld, true);

		return !equal;
	}

    /**
     * Changes are judged only from the groups page's current and initial lists.
     */
    private boolean hasChanges() {
        return checkChangesOnSelectedItems(self.getStandardSkillItemSelected(), self.getStandardSkillItemSelectedBefore());
    }


}
