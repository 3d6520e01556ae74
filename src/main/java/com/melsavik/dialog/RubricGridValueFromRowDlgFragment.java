/*
 * Edits one rubric row in a dialog: its title, numeric value and description, plus the key skills,
 * specific skills and standards linked to it. On start, three background loads read the skill
 * groups of each skill type and the standard groups, and mark the items already linked to the row.
 * Each load hands its selected items to a callback that fills a working list and a baseline list
 * for that kind. The three pickers stay disabled until all three loads have reported. Each picker
 * opens a selection dialog whose result comes back through onActivityResult and replaces one
 * working list. hasChanges compares the text fields, and later the working lists, against the
 * stored row, and saveModelByType writes the lists as links inside a database transaction before
 * updating the row.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;

import com.melsavik.adapter.StandardSkillGroupItem;
import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.standardskill.StandardSkillRubricRowDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.SerializableContainer;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricRow;
import com.melsavik.model.RubricRowSkill;
import com.melsavik.model.RubricRowSkillDao;
import com.melsavik.model.RubricRowStandard;
import com.melsavik.model.RubricRowStandardDao;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillDao;
import com.melsavik.model.SkillGroup;
import com.melsavik.model.SkillGroupDao;
import com.melsavik.model.Standard;
import com.melsavik.model.StandardDao;
import com.melsavik.model.StandardGroup;
import com.melsavik.model.StandardGroupDao;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.Query;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * Most overrides below act only when mMode equals MODE_RUBRIC_ROW. showConfirmDelete,
 * getRubricByType and deleteModelByType check the row itself instead.
 */
public class RubricGridValueFromRowDlgFragment extends RubricGridValueDlgFragment {

    /**
     * Called after a standards load succeeds, with the group items built for a picker and the
     * items already linked to the row; the callers here use only the second list.
     */
    public interface StandardGroupListCallback {
        void onFinish(List<StandardSkillGroupItem> standardGroups, List<StandardSkillItem> items);
    }

    /**
     * Same shape as StandardGroupListCallback, used once per skill type.
     */
    public interface SkillGroupListCallback {
        void onFinish(List<StandardSkillGroupItem> skillGroups, List<StandardSkillItem> items);
    }

    /**
     * The row being edited, read from the arguments in onCreate; the display, compare and save
     * methods below all read or write it directly.
     */
    private RubricRow mRubricRow;

    private DaoSession mDaoSession;
    private SkillDao mSkillDao;
    private StandardDao mStandardDao;

    /**
     * Lets the anonymous listeners name this fragment, for instance as the target fragment, so
     * picker results reach onActivityResult.
     */
    private RubricGridValueFromRowDlgFragment self = this;
    /**
     * Becomes true once any picker returns RESULT_OK. Until then hasChanges ignores the relation
     * lists, so opening the dialog without picking never reports relation changes.
     */
    private boolean validateChangesOnRelations = false;

    /**
     * Working selections, one pair per kind, replaced by picker results; each Before list is the
     * baseline filled once from the load and compared against in hasChangesOnItems.
     */
    List<StandardSkillItem> selectedItemKeySkills = new ArrayList<>();
    List<StandardSkillItem> selectedItemKeySkillsBefore = new ArrayList<>();
    List<StandardSkillItem> selectedItemSpecificSkills = new ArrayList<>();
    List<StandardSkillItem> selectedItemSpecificSkillsBefore = new ArrayList<>();
    List<StandardSkillItem> selectedItemStandards = new ArrayList<>();
    List<StandardSkillItem> selectedItemStandardsBefore = new ArrayList<>();

    /**
     * Each flag is set once by its load callback. The flags block a second load from appending
     * again, gate the pickers in handleEnableStandardSkillConfigurations, and decide in
     * saveModelByType whether a kind is written.
     */
    boolean standardListLoaded = false;
    boolean keySkillListLoaded = false;
    boolean specificSkillListLoaded = false;
    private LoginAndLicenseManager loginManager;

    /**
     * Stores the row under the key RubricRow, the same key onCreate looks for.
     */
    public static RubricGridValueFromRowDlgFragment newInstance(RubricRow rubricRow) {
        RubricGridValueFromRowDlgFragment fragment = new RubricGridValueFromRowDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("RubricRow", rubricRow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the RubricRow argument, mRubricRow stays null and mMode is left as it was.
        if (getArguments() != null && getArguments().containsKey("RubricRow")) {
            mRubricRow = (RubricRow) getArguments().getSerializable("RubricRow");
            mMode = 1;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sets the DAO fields used by the display and save helpers before any load is started.
        loginManager = LoginAndLicenseManager.getInstance();
        mDaoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
        mStandardDao = mDaoSession.getStandardDao();
        mSkillDao = mDaoSession.getSkillDao();

        // Each of the three callbacks ends in handleEnableStandardSkillConfigurations, which does
        // nothing until all three flags are set, so the order in which the loads finish does not
        // matter.
        loadSkillGroupList(mContext, mRubricRow,
                new RubricGridValueFromRowDlgFragment.SkillGroupListCallback() {
                    @Override
                    public void onFinish(List<StandardSkillGroupItem> skillGroups, List<StandardSkillItem> items) {
                        // onStart runs again whenever the fragment restarts, starting new loads;
                        // this flag keeps a later result from appending a second set of items to
                        // both lists.
                        if (keySkillListLoaded) return;
                        selectedItemKeySkills.addAll(items);
                        // Collections2.transform returns a lazy view, so duplicate runs for each
                        // item as addAll walks it. The baseline therefore holds the objects
                        // returned by duplicate, not the working list's own elements.
                        selectedItemKeySkillsBefore.addAll(Collections2.transform(items, new Function<StandardSkillItem, StandardSkillItem>() {
                            @Nullable
                            @Override
                            public StandardSkillItem apply(@Nullable StandardSkillItem standardSkillItem) {
                                return StandardSkillItem.duplicate(standardSkillItem);
                            }
                        }));
                        keySkillListLoaded = true;
                        handleEnableStandardSkillConfigurations();
                    }
                },Constants.TYPE_KEY_SKILL);

        // Same pattern for specific skills, with its own flag and pair of lists.
        loadSkillGroupList(mContext, mRubricRow,
                new RubricGridValueFromRowDlgFragment.SkillGroupListCallback() {
                    @Override
                    public void onFinish(List<StandardSkillGroupItem> skillGroups, List<StandardSkillItem> items) {
                        if (specificSkillListLoaded) return;
                        selectedItemSpecificSkills.addAll(items);
                        selectedItemSpecificSkillsBefore.addAll(Collections2.transform(items, new Function<StandardSkillItem, StandardSkillItem>() {
                            @Nullable
                            @Override
                            public StandardSkillItem apply(@Nullable StandardSkillItem standardSkillItem) {
                                return StandardSkillItem.duplicate(standardSkillItem);
                            }
                        }));
                        specificSkillListLoaded = true;
                        handleEnableStandardSkillConfigurations();
                    }
                },Constants.TYPE_SPECIFIC_SKILL);

        // The standards load takes no type; it reads every standard group with role 0.
        loadStandardGroupList(mContext, mRubricRow,
                new RubricGridValueFromRowDlgFragment.StandardGroupListCallback() {
                    @Override
                    public void onFinish(List<StandardSkillGroupItem> skillGroups, List<StandardSkillItem> items) {
                        if (standardListLoaded) return;
                        selectedItemStandards.addAll(items);
                        selectedItemStandardsBefore.addAll(Collections2.transform(items, new Function<StandardSkillItem, StandardSkillItem>() {
                            @Nullable
                            @Override
                            public StandardSkillItem apply(@Nullable StandardSkillItem standardSkillItem) {
                                return StandardSkillItem.duplicate(standardSkillItem);
                            }
                        }));
                        standardListLoaded = true;
                        handleEnableStandardSkillConfigurations();
                    }
                });
            }

    /**
     * Runs after each load. The pickers are enabled and their texts filled only once every flag is
     * set, so a picker never opens with a partial selection.
     */
    private void handleEnableStandardSkillConfigurations() {
        if (standardListLoaded && keySkillListLoaded && specificSkillListLoaded) {
            tvRubricRowKeySkills.setEnabled(true);
            tvRubricRowSpecificSkills.setEnabled(true);
            tvRubricRowStandards.setEnabled(true);
            updateViewFromModel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Raise when send data is back OK
        if (requestCode == 136) {

            if (resultCode == Activity.RESULT_OK) {
                if(data != null) {
                    //Get the items
                    Integer type = null;
                    SerializableContainer items = null;
                    // Both extras must be present. If either is missing, no list is replaced, yet
                    // the OK result still turns on relation checking below.
                    if (data.getExtras().containsKey("tag_type"))
                        type = data.getExtras().getInt("tag_type");
                    if (data.getExtras().containsKey("tag_items"))
                        items = (SerializableContainer) data.getExtras().getSerializable("tag_items");

                    if (type != null && items != null) {
                        // These values match the first argument passed to
                        // StandardSkillRubricRowDlgFragment.newInstance: 0 key skills, 1
                        // standards, 2 specific skills. Any other value changes no list.
                        switch (type) {
                            case 0:
                                selectedItemKeySkills.clear();
                                selectedItemKeySkills.addAll(items.getItems());
                                break;
                            case 1:
                                selectedItemStandards.clear();
                                selectedItemStandards.addAll(items.getItems());
                                break;
                            case 2:
                                selectedItemSpecificSkills.clear();
                                selectedItemSpecificSkills.addAll(items.getItems());
                                break;
                        }

                        updateViewFromModel();
                    }

                }

                // Set on every OK result, even one without data, so from now on hasChanges also
                // compares the relation lists.
                validateChangesOnRelations = true;
                updateViewFromModel();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel leaves the lists untouched; only the texts are redrawn.
                updateViewFromModel();
            }
        }
    }

    @Override
    protected void initializeViewsByType() {
        if (mMode == MODE_RUBRIC_ROW) {
            txtTitle.setText(mContext.getString(R.string.rubric_row_edit));

            // With equal weighting, the numeric value field and the title divider are hidden;
            // otherwise the field is hinted as a percentage.
            if (mRubricRow.getRubric().useEqualWeightInRows())
            {
                editNumericValue.setVisibility(View.GONE);
                dividerTitle.setVisibility(View.GONE);
            }
            else
                editNumericValue.setHint(mContext.getString(R.string.rubric_row_percentage));

            editDescription.getEditText().setMinLines(5);
            editDescription.getEditText().setMaxLines(5);

            rubricRowSkillContainer.setVisibility(View.VISIBLE);
            // All three pickers start disabled; handleEnableStandardSkillConfigurations enables
            // them once the three loads have finished.
            tvRubricRowKeySkills.setEnabled(false);
            tvRubricRowKeySkills.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mRubricRow != null) {

                                // Key skills open with type 0 and also receive the current
                                // standards selection.
                                DialogFragment newFragment = StandardSkillRubricRowDlgFragment.newInstance(0, mRubricRow, selectedItemKeySkills, selectedItemStandards);
                                newFragment.setShowsDialog(true);
                                newFragment.setTargetFragment(self, 136);
                                newFragment.show(getFragmentManager(), "StandardSkillColumnConfigDlgFragment");
                            }
                        }
                    });
            tvRubricRowSpecificSkills.setEnabled(false);
            tvRubricRowSpecificSkills.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mRubricRow != null) {
                                // Specific skills use type 2; the result returns under the same
                                // request code as the other pickers.
                                DialogFragment newFragment = StandardSkillRubricRowDlgFragment.newInstance(2, mRubricRow, selectedItemSpecificSkills, selectedItemStandards);
                                newFragment.setShowsDialog(true);
                                newFragment.setTargetFragment(self, 136);
                                newFragment.show(getFragmentManager(), "StandardSkillColumnConfigDlgFragment");
                            }
                        }
                    });

            tvRubricRowStandards.setEnabled(false);
            tvRubricRowStandards.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mRubricRow != null) {
                                // Starter users get the limitation dialog instead of the standards
                                // picker; the two skill pickers have no such check.
                                if (loginManager.userIsStarter())
                                {
                                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(),
                                            9, mContext);
                                }
                                else
                                {
                                    // Standards use type 1 and receive only the standards list.
                                    DialogFragment newFragment = StandardSkillRubricRowDlgFragment.newInstance(1, mRubricRow, selectedItemStandards);
                                    newFragment.setShowsDialog(true);
                                    newFragment.setTargetFragment(self, 136);
                                    newFragment.show(getFragmentManager(), "StandardSkillColumnConfigDlgFragment");
                                }
                            }
                        }
                    });
        }

        // While the lists are still empty, each field shows the select text.
        updateViewFromModel();
    }

    @Override
    protected void restoreStateByType(Bundle savedInstanceState) {
        // Only a fresh dialog copies the row into the fields; after recreation, the restored field
        // contents are kept.
        if (savedInstanceState == null) {

            // The pattern 0.## drops trailing zeros and keeps at most two decimals, using the
            // default locale's separator: 10.0 shows as 10, 12.5 as 12.5, and 33.333 as 33.33.
            DecimalFormat decimalFormat = new DecimalFormat("0.##");

            if (mMode == MODE_RUBRIC_ROW) {
                // A null title or detail becomes empty text, which hasChanges treats as unchanged.
                editTitle.setText(mRubricRow.getTitle() != null ? "" + mRubricRow.getTitle() : "");
                editNumericValue.setText(mRubricRow.getNumericValue() != null ? decimalFormat.format(mRubricRow.getNumericValue()) : "");
                editDescription.setText(mRubricRow.getDetail() != null ? "" + mRubricRow.getDetail() : "");
            }
        }
    }

    @Override
    protected Rubric getRubricByType() {
        // Returns the rubric only when it has more than one row; for a single row, or no row, the
        // parent receives null. deleteModelByType uses the same size test.
        return (mRubricRow != null && mRubricRow.getRubric().getRubricRowList().size() > 1) ? mRubricRow.getRubric() : null;
    }

    /**
     * Loads each selected standard by id through the DAO and keeps the selection order; unlike
     * skills, standards are not sorted before display.
     */
    private List<Standard> getDisplayableRubricRowStandards() {

        List<Standard> standardList = new ArrayList<>();

        standardList.addAll(Collections2.transform(selectedItemStandards, new Function<StandardSkillItem, Standard>() {
            @Override
            public Standard apply(@Nullable StandardSkillItem item) {
                return mStandardDao.load(item.getId());
            }
        }));

        return standardList;
    }

    /**
     * TYPE_KEY_SKILL reads the key list, and any other value reads the specific list. Each skill
     * is loaded by id, and the result is sorted with Skill.comparator before it is returned.
     */
    private List<Skill> getDisplayableRubricRowSkills(int skillType) {
        List<String> displaySkillList = new ArrayList<>();
        List<Skill> skillList = new ArrayList<>();

        if (skillType == Constants.TYPE_KEY_SKILL)
        {
            skillList.addAll(Collections2.transform(selectedItemKeySkills, new Function<StandardSkillItem, Skill>() {
                @Override
                public Skill apply(StandardSkillItem item) {
                    return mSkillDao.load(item.getId());
                }
            }));
        }else {
            skillList.addAll(Collections2.transform(selectedItemSpecificSkills, new Function<StandardSkillItem, Skill>() {
                @Override
                public Skill apply(StandardSkillItem item) {
                    return mSkillDao.load(item.getId());
                }
            }));
        }

        displaySkillList.addAll(Collections2.transform(skillList, new Function<Skill, String>() {
            @Override
            public String apply(Skill skill) {
                return skill.getAcronymDisplayable();
            }
        }));

        Collections.sort(skillList, Skill.comparator);

        return skillList;
    }

    /**
     * Rebuilds the three field texts from the working lists. Sorted skill acronyms or standard
     * codes are joined with a comma and a space, so acronyms A and B give "A, B"; an empty list
     * shows the select string.
     */
    private void updateViewFromModel() {
        if (mMode == MODE_RUBRIC_ROW) {
            if (mRubricRow != null) {

                List<Skill> displayableRubricRowKeySkillList = getDisplayableRubricRowSkills(Constants.TYPE_KEY_SKILL);
                if (displayableRubricRowKeySkillList.size() > 0) {
                    String listDisplayable = TextUtils.join(", ", Collections2.transform(displayableRubricRowKeySkillList, new Function<Skill, String>() {
                        @Override
                        public String apply(Skill skill) {
                            return skill.getAcronymDisplayable();
                        }
                    }));
                    tvRubricRowKeySkills.setText(listDisplayable.trim());
                }else {
                    tvRubricRowKeySkills.setText(getString(R.string.select));
                }

                List<Skill> displayableRubricRowSpecificSkillList = getDisplayableRubricRowSkills(Constants.TYPE_SPECIFIC_SKILL);
                if (displayableRubricRowSpecificSkillList.size() > 0) {
                    String listDisplayable = TextUtils.join(", ", Collections2.transform(displayableRubricRowSpecificSkillList, new Function<Skill, String>() {
                        @Override
                        public String apply(Skill skill) {
                            return skill.getAcronymDisplayable();
                        }
                    }));
                    tvRubricRowSpecificSkills.setText(listDisplayable.trim());
                }else {
                    tvRubricRowSpecificSkills.setText(getString(R.string.select));
                }

                List<Standard> displayableRubricRowStandardList = getDisplayableRubricRowStandards();
                if (displayableRubricRowStandardList.size() > 0) {
                    String listDisplayable = TextUtils.join(", ", Collections2.transform(displayableRubricRowStandardList, new Function<Standard, String>() {
                        @Override
                        public String apply(Standard standard) {
                            return standard.getCode();
                        }
                    }));
                    tvRubricRowStandards.setText(listDisplayable.trim());
                } else {
                    tvRubricRowStandards.setText(getString(R.string.select));
                }
            }
        }
    }

    @Override
    public boolean hasChanges() {
        Boolean hasChanges = false;
        DecimalFormat decimalFormat = new DecimalFormat("0.##");

        if (mMode == MODE_RUBRIC_ROW) {


            // Each text field counts as changed when it differs from the row value; a null row
            // value counts only when the field is not empty. The numeric value is formatted with
            // the same 0.## pattern as restoreStateByType, so an untouched 10.0 shown as 10
            // compares equal.
            hasChanges = ((mRubricRow.getTitle() != null ? !mRubricRow.getTitle().equals(editTitle.getTextString())
                    : !editTitle.getTextString().isEmpty())
                    || (mRubricRow.getDetail() != null ? !mRubricRow.getDetail().equals(editDescription.getTextString())
                    : !editDescription.getTextString().isEmpty())
                    || (mRubricRow.getNumericValue() != null ? !decimalFormat.format(mRubricRow.getNumericValue()).equals(editNumericValue.getTextString())
                    : !editNumericValue.getTextString().isEmpty()));

            // Relations are compared only when the text fields all match and a picker has returned
            // OK.
            if (!hasChanges && validateChangesOnRelations)
                hasChanges = hasChangesOnItems();
        }

        return hasChanges;
    }


    @Override
    protected void fillWithFieldsValues() {
        DecimalFormat decimalFormat = new DecimalFormat("0.##");

        if (mMode == MODE_RUBRIC_ROW) {
            mRubricRow.setTitle(editTitle.getTextString());
            // An empty numeric field stores a null numeric value and a null text value. Otherwise
            // the text is parsed with Helper.convertStringToDouble, and the text value is that
            // number reformatted with 0.##, so a parsed 7.0 is stored with text value 7.
            mRubricRow.setNumericValue(!Strings.isNullOrEmpty(editNumericValue.getTextString()) ? Double.valueOf(Helper.convertStringToDouble(editNumericValue.getTextString())) : null);
            mRubricRow.setTextValue(mRubricRow.getNumericValue() != null ? decimalFormat.format(mRubricRow.getNumericValue()) : null);
            mRubricRow.setDetail(editDescription.getTextString());
        }
    }

    @Override
    protected void addModelToBundle(Bundle bundle) {
        if (mMode == MODE_RUBRIC_ROW) {
            // Only the row goes into the bundle; the selection lists are rebuilt from the database
            // by the loads in onStart.
            bundle.putSerializable("RubricRow", mRubricRow);
        }
    }

    @Override
    protected void showConfirmDelete(CustomAlertDialog customAlertDialog) {
        // No confirmation is shown when there is no row.
        if (mRubricRow != null)
            customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.rubric_delete_row));
    }

    @Override
    protected void saveModelByType() {
        if (mMode == MODE_RUBRIC_ROW) {
            // A list whose load has not finished is left alone, so its stored relations are kept.
            if (standardListLoaded)
                handleRubricRowStandardSkillRelations(selectedItemStandards, 1);
            // Both skill kinds go to manageSkills in one combined list, so this write waits until
            // both skill loads have finished.
            List<StandardSkillItem> auxSkills = new ArrayList<>();
            auxSkills.addAll(selectedItemKeySkills);
            auxSkills.addAll(selectedItemSpecificSkills);

            if (keySkillListLoaded && specificSkillListLoaded)
                handleRubricRowStandardSkillRelations(auxSkills, 0);
            // Persists the row itself after the relation writes.
            mRubricRow.update();

        }
    }

    @Override
    protected void refreshModel() {
        if (mMode == MODE_RUBRIC_ROW) {
            // Reloads the row's fields from the database, dropping edits made on the entity that
            // were not saved.
            mRubricRow.refresh();
        }
    }

    @Override
    protected void deleteModelByType() {
        //Delete relation with the row
        if (mRubricRow != null && mRubricRow.getRubric().getRubricRowList().size() > 1) {
            // The rubric's last row is never removed here, matching the size test in
            // getRubricByType.
            mRubricRow.getRubric().removeRubricRow(mRubricRow);
        }
    }

    // type 0 handles skills (key and specific), type 1 handles standards
    private boolean handleRubricRowStandardSkillRelations(List<StandardSkillItem> standardSkillItems, int type) {
        // Builds a map from id to the loaded entity and its selection item, then lets the row
        // reconcile its links inside one transaction. The TreeMap orders entries by ascending id,
        // and an id selected twice keeps only its last item.
        SQLiteDatabase db = mDaoSession.getDatabase();
        boolean success = true;

        db.beginTransaction();

        try {
            switch (type) {
                case 0:
                    Map<Long, Pair<Skill, StandardSkillItem>> keySkillMap = new TreeMap<>();

                    for (StandardSkillItem item : standardSkillItems) {
                        // A selected id that no longer loads leaves skill null, so getId throws
                        // and the catch below abandons the whole write.
                        Skill skill = mSkillDao.load(item.getId());
                        keySkillMap.put(skill.getId(), new Pair<>(skill, item));
                    }
                    mRubricRow.manageSkills(mDaoSession, keySkillMap);

                    break;
                case 1:
                    Map<Long, Pair<Standard, StandardSkillItem>> standardMap = new TreeMap<>();

                    for (StandardSkillItem item : standardSkillItems) {
                        Standard standard = mStandardDao.load(item.getId());
                        standardMap.put(standard.getId(), new Pair<>(standard, item));
                    }
                    mRubricRow.manageStandards(mDaoSession, standardMap);
                    break;
            }

            // Reached only without an exception. endTransaction then commits; otherwise it rolls
            // back everything done since beginTransaction.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            success = false;
            // Failures are reported to Crashlytics outside development mode, and the method
            // returns false.
            if (!Constants.DEVELOPMENT_MODE) FirebaseCrashlytics.getInstance().recordException(e);
        }

        db.endTransaction();

        return success;
    }

    //region {Compare model changes}
    private boolean checkChangesOnSelectedItems(List<StandardSkillItem> selectedItems, List<StandardSkillItem> selectedItemsBefore) {
        // Sorts a copy of the working list, so the order shown in the fields is kept, while the
        // baseline is sorted in place because it is never displayed. With both ordered by id,
        // selection order does not matter: current [3, 1] against baseline [1, 3] with equal
        // weights gives no change.
        selectedItems = new ArrayList<>(selectedItems);
        Collections.sort(selectedItems, new Comparator<StandardSkillItem>() {
            @Override
            public int compare(StandardSkillItem standardSkillItem, StandardSkillItem t1) {
                return standardSkillItem.getId().compareTo(t1.getId());
            }
        });
        Collections.sort(selectedItemsBefore, new Comparator<StandardSkillItem>() {
            @Override
            public int compare(StandardSkillItem standardSkillItem, StandardSkillItem t1) {
                return standardSkillItem.getId().compareTo(t1.getId());
            }
        });

        // compareSelectedItems reports whether the lists match, weights included, so its result is
        // inverted to mean changed.
        return !self.compareSelectedItems(selectedItems, selectedItemsBefore, true);
    }

    /**
     * All three kinds are compared every time, and a difference in any one counts as a change.
     */
    private boolean hasChangesOnItems() {
        boolean changesOnKeySkills, changesOnSpecificSkills, changesOnStandards;
        changesOnKeySkills = checkChangesOnSelectedItems(selectedItemKeySkills, selectedItemKeySkillsBefore);
        changesOnSpecificSkills = checkChangesOnSelectedItems(selectedItemSpecificSkills, selectedItemSpecificSkillsBefore);
        changesOnStandards = checkChangesOnSelectedItems(selectedItemStandards, selectedItemStandardsBefore);

        return (changesOnKeySkills || changesOnSpecificSkills || changesOnStandards);
    }

    /**
     * Lists match only when neither is null, their sizes agree, and each position has the same id
     * and, when compareWeight is set, an equal weight. Items are compared by position, so callers
     * must order both lists the same way first.
     */
    protected boolean compareSelectedItems(List<StandardSkillItem> originList, List<StandardSkillItem> destinationList, boolean compareWeight) {
        boolean itemsCompared = (originList != null && destinationList != null);

        if (itemsCompared) {
            itemsCompared = originList.size() == destinationList.size();

            if (itemsCompared) {
                for (int i = 0, lenI = originList.size(); i < lenI; i++) {

                    StandardSkillItem originItem = originList.get(i);
                    StandardSkillItem destinationItem = destinationList.get(i);

                    if (!originItem.getId().equals(destinationItem.getId())) {
                        itemsCompared = false;
                        break;
                    } else {
                        if (compareWeight) {
                            if (!originItem.getWeight().equals(destinationItem.getWeight())) {
                                itemsCompared = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return itemsCompared;
    }
    //endregion

    private void loadStandardGroupList(final Context context, final RubricRow rubricRow,
                                       final RubricGridValueFromRowDlgFragment.StandardGroupListCallback callback) {

        // The task keeps the group items and the selected copies in its own fields from
        // doInBackground until onPostExecute hands them to the callback.
        final AdditioAsyncTask loadTask = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;
            private List<StandardSkillGroupItem> tempStandardListItems = new ArrayList<>();
            private ArrayList<StandardSkillItem> tempStandardSkillItemSelectedList = new ArrayList<>();
            private StandardGroupDao mStandardGroupDao;
            private RubricRowStandardDao mRubricRowStandardDao;
            private WeakReference<Context> mContext;

            @Override
            public void onPreExecute() {
                // The context is held weakly, but it is read right away here, so it must still be
                // alive when the task starts.
                mContext = new WeakReference<>(context);

                DaoSession session = ((AppCommons)mContext.get().getApplicationContext()).getDaoSession();

                mStandardGroupDao = session.getStandardGroupDao();
                mRubricRowStandardDao = session.getRubricRowStandardDao();
            }

            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    List<StandardGroup> standardGroups = loadStandardGroupsByType();

                    tempStandardListItems.addAll(StandardSkillGroupItem.convertItems(standardGroups, new StandardSkillGroupItem.ItemBuilder<StandardGroup>()
                    {
                        @Override
                        public StandardSkillGroupItem convertItem(StandardGroup item) {
                            StandardSkillGroupItem sgi = new StandardSkillGroupItem();

                            sgi.setId(item.getId());
                            sgi.setTitle(item.getName());
                            sgi.setDescription(item.getDescription());
                            List<Standard> standards = item.getStandardList();
                            // Each group's standards are sorted in place by position, so positions
                            // 3, 1, 2 become 1, 2, 3.
                            Collections.sort(standards, new Comparator<Standard>() {
                                @Override
                                public int compare(Standard standard1, Standard standard2) {
                                    return standard1.getPosition() - standard2.getPosition();
                                }
                            });
                            sgi.setModel(new ArrayList<>(StandardSkillItem.convertItems(standards, false, new StandardSkillItem.ItemBuilder<Standard>() {
                                @Override
                                public StandardSkillItem convertItem(Standard item,boolean completedSquareFlag) {
                                    StandardSkillItem si = new StandardSkillItem();

                                    si.setId(item.getId());
                                    si.setTitle(item.getCode());
                                    si.setDescription(item.getDescription());
                                    si.setColor(null);

                                    // A link row for this rubric row and standard marks the
                                    // standard as selected with the link's weight; without one,
                                    // the standard is unselected with weight 1.
                                    RubricRowStandard rrs = belongsTo(item);
                                    if (rrs != null) {
                                        si.setWeight(rrs.getWeight());
                                        si.setSelected(true);
                                    }
                                    else {
                                        si.setSelected(false);
                                        si.setWeight("1");
                                    }

                                    // Selected items are collected as copies made by duplicate,
                                    // apart from the item placed in the group model.
                                    StandardSkillItem tempSkill = StandardSkillItem.duplicate(si);

                                    if(tempSkill.getSelected()){
                                        tempStandardSkillItemSelectedList.add(tempSkill);
                                    }

                                    return si;
                                }
                            })));

                            return sgi;
                        }
                    }));

                } catch (Exception ex) {
                    // On any exception the callback is never called, so standardListLoaded stays
                    // false, the pickers stay disabled, and saveModelByType leaves the standard
                    // links untouched.
                    ex.printStackTrace();
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if(mSavedWithoutErrors){
                    callback.onFinish(tempStandardListItems, tempStandardSkillItemSelectedList);
                }
            }

            private RubricRowStandard belongsTo(Standard standard) {
                // Runs one query per standard; when several links match, only the first is used.
                List<RubricRowStandard> rrsList = mRubricRowStandardDao.queryBuilder().where(RubricRowStandardDao.Properties.RubricRowId.eq(rubricRow.getId()),
                        RubricRowStandardDao.Properties.StandardId.eq(standard.getId())).build().list();
                return (rrsList.size() > 0) ? rrsList.get(0) : null;
            }

            private List<StandardGroup> loadStandardGroupsByType() {
                // Reads role 0 groups ordered by position, with Guid breaking ties.
                Query tmp = mStandardGroupDao.queryBuilder()
                        .where(StandardGroupDao.Properties.Role.eq(0))
                        .orderAsc(StandardGroupDao.Properties.Position, StandardGroupDao.Properties.Guid)
                        .build();

                return new ArrayList<>(tmp.list());
            }
        };

        loadTask.execute();

        if (!loadTask.isShutdown()) {
            loadTask.shutdown();
        }
    }

    /**
     * Follows the same flow as loadStandardGroupList, but filtered by skill type, and each item
     * carries the skill's color.
     */
    private void loadSkillGroupList(final Context context, final RubricRow rubricRow,
                                    final RubricGridValueFromRowDlgFragment.SkillGroupListCallback callback, final int type) {

        final AdditioAsyncTask loadTask = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;
            private List<StandardSkillGroupItem> tempStandardSkillGroupListItems = new ArrayList<>();
            private List<StandardSkillItem> tempStandardSkillItemSelectedList = new ArrayList<>();
            private SkillGroupDao mSkillGroupDao;
            private RubricRowSkillDao mRubricRowSkillDao;
            private WeakReference<Context> mContext;

            @Override
            public void onPreExecute() {
                mContext = new WeakReference<>(context);

                DaoSession session = ((AppCommons)mContext.get().getApplicationContext()).getDaoSession();

                mSkillGroupDao = session.getSkillGroupDao();
                mRubricRowSkillDao = session.getRubricRowSkillDao();
            }

            @Override
            public void doInBackground() {

                // Raises the thread's priority before the queries run.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    List<SkillGroup> skillGroups = loadSkillGroupsByType(type);

                    tempStandardSkillGroupListItems.addAll(StandardSkillGroupItem.convertItems(skillGroups, new StandardSkillGroupItem.ItemBuilder<SkillGroup>()
                    {
                        @Override
                        public StandardSkillGroupItem convertItem(SkillGroup item) {
                            StandardSkillGroupItem sgi = new StandardSkillGroupItem();

                            sgi.setId(item.getId());
                            sgi.setTitle(item.getName());
                            sgi.setDescription(item.getDescription());
                            List<Skill> skills = item.getSkillList();
                            // Skills are sorted in place by position, in the same way as
                            // standards.
                            Collections.sort(skills, new Comparator<Skill>() {
                                @Override
                                public int compare(Skill standard1, Skill standard2) {
                                    return standard1.getPosition() - standard2.getPosition();
                                }
                            });
                            sgi.setModel(new ArrayList<>(StandardSkillItem.convertItems(skills, false, new StandardSkillItem.ItemBuilder<Skill>() {
                                @Override
                                public StandardSkillItem convertItem(Skill item,boolean completedSquareFlag) {

                                    StandardSkillItem si = new StandardSkillItem();

                                    si.setId(item.getId());
                                    si.setTitle(item.getAcronym());
                                    si.setDescription(item.getDescription());
                                    // Color.parseColor throws on a color string it cannot read;
                                    // that ends the whole load through the catch and leaves this
                                    // kind's loaded flag unset.
                                    si.setColor(Color.parseColor(item.getColorHEX()));

                                    RubricRowSkill rrs = belongsTo(item);
                                    if (rrs != null) {
                                        si.setWeight(rrs.getWeight());
                                        si.setSelected(true);
                                    }
                                    else {
                                        si.setSelected(false);
                                        si.setWeight("1");
                                    }

                                    StandardSkillItem tempSkill = StandardSkillItem.duplicate(si);

                                    if(tempSkill.getSelected()){
                                        tempStandardSkillItemSelectedList.add(tempSkill);
                                    }

                                    return si;
                                }
                            })));

                            return sgi;
                        }
                    }));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // As with standards, a failed load never calls the callback, so the matching
                    // skill flag stays false and saveModelByType skips the skill links.
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if(mSavedWithoutErrors){
                    callback.onFinish(tempStandardSkillGroupListItems, tempStandardSkillItemSelectedList);
                }
            }

            private List<SkillGroup> loadSkillGroupsByType(int type) {
                // Reads role 0 groups of the requested type, such as Constants.TYPE_KEY_SKILL,
                // ordered by position and then Guid.
                Query tmp = mSkillGroupDao.queryBuilder()
                        .where(
                                SkillGroupDao.Properties.Role.eq(0),
                                SkillGroupDao.Properties.Type.eq(type))
                        .orderAsc(SkillGroupDao.Properties.Position, SkillGroupDao.Properties.Guid)
                        .build();

                return new ArrayList<>(tmp.list());
            }

            private RubricRowSkill belongsTo(Skill skill) {
                // Looks up the link for this row and skill; with several matches, only the first
                // is used.
                List<RubricRowSkill> rrsList = mRubricRowSkillDao.queryBuilder().where(RubricRowSkillDao.Properties.RubricRowId.eq(rubricRow.getId()),
                        RubricRowSkillDao.Properties.SkillId.eq(skill.getId())).build().list();
                return (rrsList.size() > 0) ? rrsList.get(0) : null;
            }
        };

        loadTask.execute();

        if (!loadTask.isShutdown()) {
            loadTask.shutdown();
        }
    }
}
