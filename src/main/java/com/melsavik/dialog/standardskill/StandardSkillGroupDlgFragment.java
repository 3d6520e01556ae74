/*
 * Lets the user choose which standards, key skills or specific skills are linked to one Group,
 * with the kind picked by an integer type (0 key skills, 1 standards, 2 specific skills). A
 * two-page pager hosts the choice: page 0 lists item groups, and tapping one loads its items into
 * page 1, whose toggles write the selected count back into that group item. Save and cancel both
 * first ask hasChanges, which compares the current selection from page 0 with the selection
 * before, both sorted by id. A changed selection is saved in one database transaction that refuses
 * to unlink items still used by live columns in the group's own tabs, showing a warning instead.
 * On success the Group is handed back to the target fragment through onActivityResult; Back and
 * cancel ask for confirmation before discarding changes.
 */
package com.melsavik.dialog.standardskill;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.melsavik.domain.Constants;
import com.melsavik.model.ColumnConfigDao;
import com.melsavik.model.ColumnConfigSkill;
import com.melsavik.model.ColumnConfigSkillDao;
import com.melsavik.model.ColumnConfigStandard;
import com.melsavik.model.ColumnConfigStandardDao;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupSkillDao;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.GroupStandardDao;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillDao;
import com.melsavik.model.Standard;
import com.melsavik.model.StandardDao;
import com.melsavik.model.TabDao;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StandardSkillGroupDlgFragment extends StandardSkillBaseDlgFragment {

	/**
	 * Argument key for the type integer, read back in onCreate and passed to setType.
	 */
	static final String TAG_TYPE = "type";
	
	/**
	 * Alias for this, so the anonymous listeners below can call the fragment's own methods.
	 */
	private StandardSkillGroupDlgFragment self = this;
 
	/**
	 * Filled by the generated view binding; in this class the page is changed only in
	 * changePagerPage, through setCurrentItem.
	 */
	@BindView(R.id.pager) NonSwipeableViewPager pager;
	
	/**
	 * DAOs taken from the application's DaoSession in onCreateView; they are null before that and
	 * are used only by the save path.
	 */
	protected StandardDao mStandardDao;
	protected SkillDao mSkillDao;
	protected ColumnConfigStandardDao mColumnConfigStandardDao;
	protected ColumnConfigSkillDao mColumnConfigSkillDao;

	/**
	 * Read from the arguments; initializeViewsByType calls getTitle on it, so a dialog without a
	 * Group fails there.
	 */
	private Group group;
	
	/**
	 * Pager page 0, which lists the item groups and owns the current and earlier selection.
	 */
	private StandardSkillGroupPagerStandardSkillGroupsDlgFragment mStandardsSkillsGroupPagerGroupStandardSkills;
	/**
	 * Pager page 1, which shows the items of the group item tapped on page 0.
	 */
	private StandardSkillGroupPagerStandardSkillsDlgFragment mStandardsSkillsGroupPagerStandardSkills;
	
	/**
	 * Stores the type and the Serializable Group in the arguments so both are read back in
	 * onCreate, including after the fragment is recreated.
	 */
	public static StandardSkillGroupDlgFragment newInstance(int type, Group group) {
		StandardSkillGroupDlgFragment f = new StandardSkillGroupDlgFragment();

		Bundle args = new Bundle();
		args.putInt(TAG_TYPE, type);
		args.putSerializable("Group", group);
		
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		if(getArguments() != null) {
			if(getArguments().containsKey(TAG_TYPE)) {
				 setType(getArguments().getInt(TAG_TYPE));
			}
			
			// The Group is assigned only when the argument holds a non-null value; otherwise group
			// stays null and setColorToViewsByType keeps the default color.
			if(getArguments() != null && getArguments().containsKey("Group") && getArguments().getSerializable("Group") != null) {
				this.group = (Group) getArguments().getSerializable("Group");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class builds the view first; the DAOs are then fetched from the application's
		// session.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
	    AppCommons app = (AppCommons) mContext.getApplicationContext();
	    DaoSession daoSession = app.getDaoSession();
	    this.mStandardDao = daoSession.getStandardDao();
	    this.mSkillDao = daoSession.getSkillDao();
	    this.mColumnConfigStandardDao = daoSession.getColumnConfigStandardDao();
	    this.mColumnConfigSkillDao = daoSession.getColumnConfigSkillDao();
	    
	    return v;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// Routes the hardware Back key through onCancelAction, so unsaved selections get the same
		// confirmation as the cancel button.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                    KeyEvent event) {
                // onCancelAction runs on ACTION_DOWN only, so the key-up of the same press does
                // not prompt twice. Back is consumed, so the dialog's default handling does not
                // close it as well.
                if ((keyCode ==  KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {                    	
                    	self.onCancelAction();
                    } 
                    return true;
                } else
                    return false; // pass on to be processed as normal
            }
        });
		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	 	super.onSaveInstanceState(outState);
	 	
	 	// Both pages are stored under their class names, the same keys initializeViewsByType uses
	 	// to fetch them again when savedInstanceState is not null.
	 	getChildFragmentManager().putFragment(outState, StandardSkillGroupPagerStandardSkillGroupsDlgFragment.class.getName(), mStandardsSkillsGroupPagerGroupStandardSkills);
	 	getChildFragmentManager().putFragment(outState, StandardSkillGroupPagerStandardSkillsDlgFragment.class.getName(), mStandardsSkillsGroupPagerStandardSkills);
	}

	/**
	 * The selection always comes from page 0, not from page 1, which only reports toggles through
	 * its listener.
	 */
	public List<StandardSkillItem> getStandardSkillItemSelected() {
		return self.mStandardsSkillsGroupPagerGroupStandardSkills.getStandardSkillItemSelected();
	}
	
	public List<StandardSkillItem> getStandardSkillItemSelectedBefore() {
		return self.mStandardsSkillsGroupPagerGroupStandardSkills.getStandardSkillItemSelectedBefore();
	}
	
	public void changePagerPage(Integer page) {
		changePagerPage(page, null);
	}
	
	/**
	 * Page 0 restores the default header and refreshes page 0, so counts written by page 1 toggles
	 * appear; page 1 loads the tapped group item before it is shown and switches to the back
	 * header. Any other value does nothing, and a null page throws on unboxing in the switch.
	 */
	public void changePagerPage(Integer page, StandardSkillGroupItem standardSkillGroupItem) {
		switch (page) {
		case 0:
			vHeaderDefault.setVisibility(View.VISIBLE);
            vHeaderBack.setVisibility(View.GONE);
            pager.setCurrentItem(0);
            
            mStandardsSkillsGroupPagerGroupStandardSkills.refresh();
			break;
		case 1:
			// Loading happens before setCurrentItem so page 1 holds the chosen group's items when
			// it appears.
			mStandardsSkillsGroupPagerStandardSkills.update(standardSkillGroupItem);
			
			vHeaderDefault.setVisibility(View.GONE);
            vHeaderBack.setVisibility(View.VISIBLE);
            pager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onBindViewByType(ViewGroup rootView) {
		// Inflates the type-specific layout without a parent and appends it to the container the
		// base class supplies, so the layout root's own layout params are not applied.
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewByType = inflater.inflate(R.layout.dlgfragment_standardskill_group, null);
		rootView.addView(viewByType);
	}
	
	@Override
	protected void setColorToViewsByType() {
		// The group's RGB color, when set, replaces the default red for the dialog's views.
		int color = ContextCompat.getColor(this.mContext, R.color.additio_red);
		
		if(this.group != null && this.group.getRGBColor() != null) {
			color = this.group.getRGBColor();
		}
		super.setColorToViews(color);
	}
	
	@Override
	protected void initializeViewsByType(Bundle savedInstanceState) {
		// The target text is filled in but the view is hidden straight away.
		String targetText = getString(R.string.selectModal_group) + " " + this.group.getTitle();
		txtInfoTarget.setText(targetText);
		txtInfoTarget.setVisibility(View.GONE);
		
		// Both headers get the same title, so the title stays the same when the back header
		// replaces the default one; an unknown type leaves both titles unset.
		switch (self.getType()) {
		case 0: // key skills
			txtTitle.setText(getString(R.string.selectModal_selectSkills_title));
			txtTitleBack.setText(getString(R.string.selectModal_selectSkills_title));
			break;
		case 1: // standards
			txtTitle.setText(getString(R.string.selectModal_selectStandards_title));
			txtTitleBack.setText(getString(R.string.selectModal_selectStandards_title));
			break;
		case 2: // specific skills
			txtTitle.setText(getString(R.string.selectModal_selectSpecificSkills_title));
			txtTitleBack.setText(getString(R.string.selectModal_selectSpecificSkills_title));
			break;
		default:
			break;
		}
		
		btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Goes one page back: from page 1 the call asks for page 0; from page 0 it asks
            	// for page -1, which the switch ignores.
            	changePagerPage(pager.getCurrentItem() - 1);
            }
        });
		
		// First creation builds both pages from the type and Group; after recreation the saved
		// instances are fetched from the child fragment manager. The listeners below are attached
		// in both cases.
		if (savedInstanceState==null) {
	  		this.mStandardsSkillsGroupPagerGroupStandardSkills = StandardSkillGroupPagerStandardSkillGroupsDlgFragment.newInstance(getType(), this.group);
	  		this.mStandardsSkillsGroupPagerStandardSkills = StandardSkillGroupPagerStandardSkillsDlgFragment.newInstance(getType(), this.group);
	  	} else {
	  		this.mStandardsSkillsGroupPagerGroupStandardSkills = (StandardSkillGroupPagerStandardSkillGroupsDlgFragment) getChildFragmentManager().getFragment(savedInstanceState, StandardSkillGroupPagerStandardSkillGroupsDlgFragment.class.getName());
	  		this.mStandardsSkillsGroupPagerStandardSkills = (StandardSkillGroupPagerStandardSkillsDlgFragment) getChildFragmentManager().getFragment(savedInstanceState, StandardSkillGroupPagerStandardSkillsDlgFragment.class.getName());
	  	}
	  	
		// Tapping a group item on page 0 opens page 1 with that item.
		this.mStandardsSkillsGroupPagerGroupStandardSkills.setCollectionInterface(new StandardSkillGroupItemInterface() {
			@Override
			public void onStandardSkillGroupItemClick(StandardSkillGroupItem standardSkillGroupItem) {
				changePagerPage(1, standardSkillGroupItem);
			}
		});
		
		// Each toggle on page 1 stores the new selection size on its group item, for example 3
		// selected items give a count of 3, which page 0 shows after refresh.
		this.mStandardsSkillsGroupPagerStandardSkills.setCollectionInterface(new StandardSkillItemInterface() {
			@Override
			public void onStandardSkillItemClickToggle(StandardSkillGroupItem standardSkillGroupItem, List<StandardSkillItem> standardSkillItemSelected) {
				standardSkillGroupItem.setChildrenSelectedCount(standardSkillItemSelected.size());
			}
		});
		
		// The order of addFragment sets the page indexes that changePagerPage relies on: groups at
		// 0, items at 1.
		PagerAdapter adapterViewPager = new PagerAdapter(getChildFragmentManager());
		adapterViewPager.addFragment(this.mStandardsSkillsGroupPagerGroupStandardSkills);
		adapterViewPager.addFragment(this.mStandardsSkillsGroupPagerStandardSkills);
		pager.setAdapter(adapterViewPager);
	}

	@Override
	protected void onSaveAction() {
		if (self.hasChanges()) {
			List<StandardSkillItem> selectedItems = getStandardSkillItemSelected();
			
			Bundle data = new Bundle();
			boolean saved = self.saveChanges(data, selectedItems);
			
			if (saved) {
				Intent intent = new Intent();
		        intent.putExtras(data);
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
				self.dismiss();
			}
		} else {
			self.dismiss();
		}
	}

	@Override
	protected void onCancelAction() {		
		// With unsaved changes the positive button dismisses and drops them, and the negative
		// button keeps the dialog open; without changes it closes at once.
		if (self.hasChanges()) {
			DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {              
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							self.dismiss();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogOnClickListener);
			customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
		} else {
			self.dismiss();
		}
	}
	

	
	/**
	 * The Group is put into the bundle even when nothing was saved; onSaveAction only sends the
	 * bundle when the save succeeded.
	 */
	private boolean saveChanges(Bundle data, List<StandardSkillItem> selectedItems) {
		boolean saved;
		
		saved = handleGroupStandardSkillRelations(selectedItems);
		
		data.putSerializable("Group", this.group);
		
		return saved;
	}
	
	/**
	 * Loads the chosen entities by item id, checks whether removing the other links would orphan
	 * columns, and either shows a warning or lets the Group rewrite its links. Only an unblocked,
	 * exception-free run marks the transaction successful and returns true; an unknown type
	 * commits nothing and still returns true.
	 */
	private boolean handleGroupStandardSkillRelations(List<StandardSkillItem> selectedItems) {
		boolean data2Return = false;
		
		SQLiteDatabase db = mDaoSession.getDatabase();
		db.beginTransaction();
		try {
			boolean doProcess = true;
			
			switch (super.getType()) {
				case 1: // standards
					List<Standard> standardsToLink = new ArrayList<Standard>();
					Standard standard;
					
					for (StandardSkillItem standartSkillItem: selectedItems) {
						standard = mStandardDao.load(standartSkillItem.getId());
						standardsToLink.add(standard);
					}    
	
					// The column check runs before manageStandards, so a standard still used by a
					// live column in one of the group's tabs cannot be unlinked.
					List<ColumnConfigStandard> standardsColumns = findColumnsUsingStandards(standardsToLink);
					if (standardsColumns.size() > 0) {
						doProcess = false;
						
						DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										break;
								}
							}
						};
						CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogOnClickListener);
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.selectModal_groupStandards_removeError_message));
					} else {
						this.group.manageStandards(mDaoSession, standardsToLink);
					}
					
					break;
				case 0: // key skills
					List<Skill> keySkillsToLink = new ArrayList<Skill>();
					Skill skill;
					
					for (StandardSkillItem standartSkillItem: selectedItems) {
						skill = mSkillDao.load(standartSkillItem.getId());
						keySkillsToLink.add(skill);
					}
					
					List<ColumnConfigSkill> columnsUsingSkills = findColumnsUsingSkills(keySkillsToLink);
					List<ColumnConfigSkill> keySkillsColumns = new ArrayList<>();
					// findColumnsUsingSkills looks at every GroupSkill of the group, whatever its
					// kind, so only columns whose skill belongs to a key-skill group are kept
					// here; columns using specific skills do not block this save.
					for(ColumnConfigSkill col : columnsUsingSkills) {
						if (col.getSkill().getSkillGroup().getType().intValue()==Constants.TYPE_KEY_SKILL)
							keySkillsColumns.add(col);
					}
					
					if (keySkillsColumns.size() > 0) {
						doProcess = false;
						
						DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										break;
								}
							}
						};
						CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogOnClickListener);
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.selectModal_groupSkills_removeError_message));
					} else {
						this.group.manageKeySkills(mDaoSession, keySkillsToLink);
					}
					break;
				case 2: // specific skills
					List<Skill> specificSkillsToLink = new ArrayList<Skill>();
					Skill specificSkill;
					
					for (StandardSkillItem standartSkillItem: selectedItems) {
						specificSkill = mSkillDao.load(standartSkillItem.getId());
						specificSkillsToLink.add(specificSkill);
					}
	
					List<ColumnConfigSkill> specificColumnsUsingSkills = findColumnsUsingSkills(specificSkillsToLink);
					List<ColumnConfigSkill> specificSkillsColumns = new ArrayList<>();
					for(ColumnConfigSkill col : specificColumnsUsingSkills) {
						// Mirror of the key-skill filter: only columns whose skill belongs to a
						// specific-skill group block this save.
						if (col.getSkill().getSkillGroup().getType().intValue()==Constants.TYPE_SPECIFIC_SKILL)
							specificSkillsColumns.add(col);
					}
					if (specificSkillsColumns.size() > 0) {
						doProcess = false;
						
						DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										break;
								}
							}
						};
						
						CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogOnClickListener);
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.selectModal_groupSkills_removeError_message));
					} else {
						this.group.manageSpecificSkills(mDaoSession, specificSkillsToLink);
					}
					break;
				default:
					break;
			}
			
			// Committing only here means a blocked save writes nothing.
			if (doProcess) {
				data2Return = true;
				
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			if(!Constants.DEVELOPMENT_MODE)
				FirebaseCrashlytics.getInstance().recordException(e);
		}
		// Called after both the normal and the exception path, so the transaction is always
		// closed, committing only when it was marked successful.
		db.endTransaction();
		
		return data2Return;
	}

	/**
	 * The alias fills both the AS clause and the left side of ON, for example innerJoin("TAB",
	 * "t", "A", "cc", "B") gives " INNER JOIN TAB AS t ON t.A = cc.B".
	 */
	private String innerJoin(String table, String alias, String column, String otherAlias, String otherColumn) {
		return String.format(" INNER JOIN %1$s AS %2$s ON %2$s.%3$s = %4$s.%5$s", table, alias, column, otherAlias, otherColumn);
	}

	/**
	 * Same layout as innerJoin, with LEFT JOIN.
	 */
	private String leftJoin(String table, String alias, String column, String otherAlias, String otherColumn) {
		return String.format(" LEFT JOIN %1$s AS %2$s ON %2$s.%3$s = %4$s.%5$s", table, alias, column, otherAlias, otherColumn);
	}

	/**
	 * Same layout as innerJoin, with RIGHT JOIN.
	 */
	private String rightJoin(String table, String alias, String column, String otherAlias, String otherColumn) {
		return String.format(" RIGHT JOIN %1$s AS %2$s ON %2$s.%3$s = %4$s.%5$s", table, alias, column, otherAlias, otherColumn);
	}

	/**
	 * Finds live column configs in this group's tabs that use a standard whose GroupStandard link
	 * would be removed. For example, if the group links standards 5, 7 and 9 and the user keeps 5
	 * and 9, only the link to 7 is checked, and any such column makes the list non-empty. With no
	 * link to remove it returns an empty list without querying.
	 */
	private List<ColumnConfigStandard> findColumnsUsingStandards(List<Standard> standardsToLink) {
		List<ColumnConfigStandard> data2Return = new ArrayList<>();
	
		// Collections2.filter gives a live view whose predicate reruns on every pass, so it is
		// copied into a list below.
		Collection<GroupStandard> gsToDelete = Collections2.filter(group.getGroupStandardList(), new Predicate<GroupStandard>() {
			public boolean apply(GroupStandard input) {
				boolean standardFound = false;
				for (Standard standardToLink : standardsToLink) {
					if (standardToLink.getId().equals(input.getStandardId())) {
						standardFound = true;
						break;
					}
				}
				
				// A link counts as removed when its standard id is not among the ones to keep.
				return standardFound ? false : true;
			};
		});
		List<GroupStandard> groupStandards = new ArrayList<GroupStandard>(gsToDelete);
		if (groupStandards.size() > 0) {
			String selectedAlias = "ccs";
			// The subquery alias must be "ccs", the alias the joins and deleted checks below refer
			// to.
			String withClause = String.format("SELECT DISTINCT(%3$s.%1$s) FROM %2$s AS %3$s", ColumnConfigStandardDao.Properties.Id.columnName, "COLUMN_CONFIG_STANDARD", selectedAlias);
			
			String ccsTableAlias = "ccs";
			String sTableAlias = "s";
			String gsTableAlias = "gs";
			String cTableAlias = "cc";
			String tTableAlias = "t";
			
			// Each deleted flag must equal 0, so soft-deleted columns, standards or links never
			// block a save.
			String ccsDeleted = String.format("%1$s.%2$s = %3$s", ccsTableAlias, ColumnConfigStandardDao.Properties.Deleted.columnName, 0);
			String sDeleted = String.format("%1$s.%2$s = %3$s", sTableAlias, StandardDao.Properties.Deleted.columnName, 0);
			String gsDeleted = String.format("%1$s.%2$s = %3$s", gsTableAlias, GroupStandardDao.Properties.Deleted.columnName, 0);
			String where = String.format(" WHERE %1$s AND %2$s AND %3$s", ccsDeleted, sDeleted, gsDeleted);
	
			Collection<String> statements = Collections2.transform(groupStandards, new Function<GroupStandard, String>() {
				@Override
				public String apply(GroupStandard input) {
					// One equality per removed link, joined with OR, for example ids 12 and 15
					// give "gs.<Id> = 12 OR gs.<Id> = 15".
					return String.format("%1$s.%2$s = %3$s", "gs", GroupStandardDao.Properties.Id.columnName, input.getId());
				}
			});
			String whereClause = TextUtils.join(" OR ", new ArrayList<String>(statements));
			
			QueryBuilder<ColumnConfigStandard> queryBuilder = mColumnConfigStandardDao.queryBuilder();
			
			StringBuilder queryBuilderSB = new StringBuilder();
			// The result reads "<Id> IN (SELECT DISTINCT(ccs.<Id>) FROM COLUMN_CONFIG_STANDARD AS
			// ccs INNER JOIN ... WHERE ... AND (links) AND gs.<GroupId> = g AND t.<GroupId> = g)"
			// and is handed to greenDAO as a raw condition on its select of ColumnConfigStandard
			// rows.
			queryBuilderSB.append(ColumnConfigStandardDao.Properties.Id.columnName);
			queryBuilderSB.append(" IN (");
			queryBuilderSB.append(withClause);
			queryBuilderSB.append(innerJoin("STANDARD", sTableAlias, StandardDao.Properties.Id.columnName, ccsTableAlias, ColumnConfigStandardDao.Properties.StandardId.columnName));
			queryBuilderSB.append(innerJoin("GROUP_STANDARD", gsTableAlias, GroupStandardDao.Properties.StandardId.columnName, sTableAlias, StandardDao.Properties.Id.columnName));
			queryBuilderSB.append(innerJoin("COLUMN_CONFIG", cTableAlias, ColumnConfigDao.Properties.Id.columnName, ccsTableAlias, ColumnConfigStandardDao.Properties.ColumnConfigId.columnName));
			queryBuilderSB.append(innerJoin("TAB", tTableAlias, TabDao.Properties.Id.columnName, cTableAlias, ColumnConfigDao.Properties.TabId.columnName));
			queryBuilderSB.append(where);
			queryBuilderSB.append(" AND ");
			queryBuilderSB.append("(");
			queryBuilderSB.append(whereClause);
			queryBuilderSB.append(")");
			queryBuilderSB.append(" AND ");
			// Both conditions hold the search to this group: the link must belong to it and the
			// column's tab must too, so columns of other groups using the same standard do not
			// block.
			queryBuilderSB.append(String.format("%1$s.%2$s = %3$s", gsTableAlias, GroupStandardDao.Properties.GroupId.columnName, group.getId()));
			queryBuilderSB.append(" AND ");
			queryBuilderSB.append(String.format("%1$s.%2$s = %3$s", tTableAlias, TabDao.Properties.GroupId.columnName, group.getId()));
			// Closes the IN subquery opened above.
			queryBuilderSB.append(")");
			
			queryBuilder.where(new WhereCondition.StringCondition(queryBuilderSB.toString()));
			
			data2Return.addAll(queryBuilder.list());
		}
		
		return data2Return;
	}
	
	/**
	 * Same search as findColumnsUsingStandards over GroupSkill links and COLUMN_CONFIG_SKILL. It
	 * makes no key or specific distinction; the callers filter the result by skill group type.
	 */
	private List<ColumnConfigSkill> findColumnsUsingSkills(List<Skill> skillsToLink) {
		List<ColumnConfigSkill> data2Return = new ArrayList<>();
	    
		Collection<GroupSkill> gsToDelete = Collections2.filter(group.getGroupSkillList(), new Predicate<GroupSkill>() {
			public boolean apply(GroupSkill input) {
				boolean standardFound = false;
				for (Skill s : skillsToLink) {
					if (s.getId().equals(input.getSkillId())) {
						standardFound = true;
						break;
					}
				}
				
				// A link counts as removed when its skill id is not among the ones to keep.
				return standardFound ? false : true;
			};
		});
		List<GroupSkill> groupSkills = new ArrayList<GroupSkill>(gsToDelete);
	    
		if (groupSkills.size() > 0) {
			String selectedAlias = "ccs";
			String withClause = String.format("SELECT DISTINCT(%3$s.%1$s) FROM %2$s AS %3$s", ColumnConfigSkillDao.Properties.Id.columnName, "COLUMN_CONFIG_SKILL", selectedAlias);
			
			String ccsTableAlias = "ccs";
			String sTableAlias = "s";
			String gsTableAlias = "gs";
			String cTableAlias = "cc";
			String tTableAlias = "t";
			
			String ccsDeleted = String.format("%1$s.%2$s = %3$s", ccsTableAlias, ColumnConfigSkillDao.Properties.Deleted.columnName, 0);
			String sDeleted = String.format("%1$s.%2$s = %3$s", sTableAlias, SkillDao.Properties.Deleted.columnName, 0);
			String gsDeleted = String.format("%1$s.%2$s = %3$s", gsTableAlias, GroupSkillDao.Properties.Deleted.columnName, 0);
			String where = String.format(" WHERE %1$s AND %2$s AND %3$s", ccsDeleted, sDeleted, gsDeleted);
	
			// One equality per removed skill link, joined with OR inside the parentheses below.
			Collection<String> statements = Collections2.transform(groupSkills, new Function<GroupSkill, String>() {
				@Override
				public String apply(GroupSkill input) {
					return String.format("%1$s.%2$s = %3$s", "gs", GroupSkillDao.Properties.Id.columnName, input.getId());
				}
			});
			String whereClause = TextUtils.join(" OR ", new ArrayList<String>(statements));
			
			QueryBuilder<ColumnConfigSkill> queryBuilder = mColumnConfigSkillDao.queryBuilder();

			StringBuilder queryBuilderSB = new StringBuilder();
			queryBuilderSB.append(ColumnConfigSkillDao.Properties.Id.columnName);
			queryBuilderSB.append(" IN (");
			queryBuilderSB.append(withClause);
			queryBuilderSB.append(innerJoin("SKILL", sTableAlias, SkillDao.Properties.Id.columnName, ccsTableAlias, ColumnConfigSkillDao.Properties.SkillId.columnName));
			queryBuilderSB.append(innerJoin("GROUP_SKILL", gsTableAlias, GroupSkillDao.Properties.SkillId.columnName, sTableAlias, SkillDao.Properties.Id.columnName));
			queryBuilderSB.append(innerJoin("COLUMN_CONFIG", cTableAlias, ColumnConfigDao.Properties.Id.columnName, ccsTableAlias, ColumnConfigSkillDao.Properties.ColumnConfigId.columnName));
			queryBuilderSB.append(innerJoin("TAB", tTableAlias, TabDao.Properties.Id.columnName, cTableAlias, ColumnConfigDao.Properties.TabId.columnName));
			queryBuilderSB.append(where);
			queryBuilderSB.append(" AND ");
			queryBuilderSB.append("(");
			queryBuilderSB.append(whereClause);
			queryBuilderSB.append(")");
			queryBuilderSB.append(" AND ");
			// The link and the column's tab must both belong to this group.
			queryBuilderSB.append(String.format("%1$s.%2$s = %3$s", gsTableAlias, GroupSkillDao.Properties.GroupId.columnName, group.getId()));
			queryBuilderSB.append(" AND ");
			queryBuilderSB.append(String.format("%1$s.%2$s = %3$s", tTableAlias, TabDao.Properties.GroupId.columnName, group.getId()));
			queryBuilderSB.append(")");
			
			queryBuilder.where(new WhereCondition.StringCondition(queryBuilderSB.toString()));

			data2Return.addAll(queryBuilder.list());
		}
		
		return data2Return;
	}
	
	/**
	 * Sorts both lists in place by id so they reach compareSelectedItems in the same order, for
	 * example [3, 1] and [1, 3] both become [1, 3]; returns true when compareSelectedItems reports
	 * them different.
	 */
	private boolean checkChangesOnSelectedItems(List<StandardSkillItem> selectedItems, List<StandardSkillItem> selectedItemsBefore) {
		boolean ok = false;

		Collections.sort(selectedItems, new Comparator<StandardSkillItem>() {
			@Override
			public int compare(StandardSkillItem arg0, StandardSkillItem arg1) {
				return arg0.getId().compareTo(arg1.getId());
			}
		});
		
		Collections.sort(selectedItemsBefore, new Comparator<StandardSkillItem>() {
			@Override
			public int compare(StandardSkillItem arg0, StandardSkillItem arg1) {
				return arg0.getId().compareTo(arg1.getId());
			}
		});
		
		boolean equals = self.compareSelectedItems(selectedItems, selectedItemsBefore, false);
		if (!equals) {
			ok = true;
		}
		
		return ok;
	}

	/**
	 * Shared by onSaveAction and onCancelAction to decide between saving or confirming and simply
	 * closing.
	 */
	private boolean hasChanges() {
		boolean isChanged = false;
		
		if (self.checkChangesOnSelectedItems(self.getStandardSkillItemSelected(), self.getStandardSkillItemSelectedBefore())) {
			isChanged = true;
		}
		
		return isChanged;
	}

	/**
	 * Callback from page 0 when a group item is tapped; initializeViewsByType uses it to open page
	 * 1.
	 */
	interface StandardSkillGroupItemInterface {
        void onStandardSkillGroupItemClick(StandardSkillGroupItem standardSkillGroupItem);
    }
	
	/**
	 * Callback from page 1 after each toggle, with the group item and its current selection.
	 */
	interface StandardSkillItemInterface {
        void onStandardSkillItemClickToggle(StandardSkillGroupItem standardSkillGroupItem, List<StandardSkillItem> standardSkillItemSelected);
    }
}
