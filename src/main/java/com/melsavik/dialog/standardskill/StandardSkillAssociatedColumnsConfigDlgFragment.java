/*
 * Edits which columns feed one group skill or group standard, and with what weight, inside the
 * shared standard/skill dialog frame. The base class calls onBindViewByType to inflate the list,
 * then initializeViewsByType to reload the entity and fill items through loadItems. loadItems also
 * snapshots each row's selected flag and weight into two lists aligned by index with items.
 * hasChanges compares against that snapshot, saving runs saveChanges in a background task inside
 * one database transaction, and cancelling asks before undoing the edits.
 */
package com.melsavik.dialog.standardskill;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.melsavik.adapter.AssociatedColumnsStandardSkillConfigAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.AssociatedColumnsStandardSkillHelper;
import com.melsavik.model.AdditioSuperClass;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigSkill;
import com.melsavik.model.ColumnConfigStandard;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * Lists the columns that feed one group skill (type 0) or one group standard (type 1), each with
 * its weight. Columns linked directly can be unlinked or reweighted; columns reached through a
 * rubric row or through a standard are shown disabled. Saving deletes the unlinked relations,
 * stores the new weights and recalculates the skill or standard column, then reports "modified" to
 * the target fragment. The runnable passed in runs when the dialog is dismissed.
 */
public class StandardSkillAssociatedColumnsConfigDlgFragment extends StandardSkillBaseDlgFragment {

    /**
     * Bundle keys for the type and for the entity, which is stored under one key or the other
     * depending on its class.
     */
    private static final String TAG_TYPE = "type";
    private static final String TAG_GROUP_SKILL = "GroupSkill";
    private static final String TAG_GROUP_STANDARD = "GroupStandard";

    /**
     * Alias for this dialog, used inside the anonymous listeners and the task, where this refers
     * to the inner object.
     */
    private StandardSkillAssociatedColumnsConfigDlgFragment self = this;

    private ListView lvAssociatedColumns;
    private TypefaceTextView txtNoItems;

    private GroupSkill groupSkill;
    private GroupStandard groupStandard;

    /**
     * Rows for the chosen skill or standard; index i here matches index i in selectedBefore and
     * weightsBefore.
     */
    private ArrayList<AssociatedColumnsStandardSkillHelper> items = new ArrayList<>();
    /**
     * Selected flag and weight of every row as loaded, in the same order as items, so changes can
     * be detected and undone.
     */
    private ArrayList<Boolean> selectedBefore = new ArrayList<>();
    /**
     * Weights as strings, possibly null, compared with equals in hasChanges and written back by
     * undoChanges.
     */
    private ArrayList<String> weightsBefore = new ArrayList<>();
    /**
     * Recreated on every loadItems and read by setColorToViewsByType, which checks for null in
     * case colours are applied first.
     */
    private AssociatedColumnsStandardSkillConfigAdapter adapter;

    /**
     * Kept on the instance only, like the other standard/skill dialogs, so a recreated fragment has
     * none.
     */
    private Runnable runnable = null;

    /**
     * type 0 expects a GroupSkill and type 1 a GroupStandard.
     */
    public static StandardSkillAssociatedColumnsConfigDlgFragment newInstance(int type, AdditioSuperClass groupSkillOrStandard, Runnable runnable) {
        StandardSkillAssociatedColumnsConfigDlgFragment fragment = new StandardSkillAssociatedColumnsConfigDlgFragment();
        Bundle args = new Bundle();
        args.putInt(TAG_TYPE, type);
        // The type passed in decides which entity the dialog reads, so it has to match the class
        // of the object; an object of neither class stores no entity and the list stays empty.
        if (groupSkillOrStandard instanceof GroupSkill) {
            args.putSerializable(TAG_GROUP_SKILL, (GroupSkill) groupSkillOrStandard);
        } else if (groupSkillOrStandard instanceof GroupStandard) {
            args.putSerializable(TAG_GROUP_STANDARD, (GroupStandard) groupSkillOrStandard);
        }
        fragment.runnable = runnable;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing type falls back to 0, the skill variant.
            setType(getArguments().getInt(TAG_TYPE, 0));
            if (getArguments().containsKey(TAG_GROUP_SKILL)) {
                groupSkill = (GroupSkill) getArguments().getSerializable(TAG_GROUP_SKILL);
            }
            if (getArguments().containsKey(TAG_GROUP_STANDARD)) {
                groupStandard = (GroupStandard) getArguments().getSerializable(TAG_GROUP_STANDARD);
            }
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("StandardSkillAssociatedColumnsConfigDlgFragment");
        }
    }

    @Override
    protected void onBindViewByType(ViewGroup vContainerExtra) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlgfragment_standardskill_associated_columns, vContainerExtra, false);
        vContainerExtra.addView(view);

        lvAssociatedColumns = (ListView) view.findViewById(R.id.lv_associated_columns_config);
        txtNoItems = (TypefaceTextView) view.findViewById(R.id.txt_no_associated_columns);
    }

    @Override
    protected void initializeViewsByType(Bundle savedInstanceState) {
        // The entities are read again by id so they are attached to the current session even when
        // the arguments were restored from saved state.
        if (groupSkill != null && groupSkill.getId() != null) {
            GroupSkill loaded = mDaoSession.getGroupSkillDao().load(groupSkill.getId());
            // If the row no longer exists, the copy from the arguments is kept.
            if (loaded != null) {
                groupSkill = loaded;
            }
        }
        if (groupStandard != null && groupStandard.getId() != null) {
            GroupStandard loaded = mDaoSession.getGroupStandardDao().load(groupStandard.getId());
            if (loaded != null) {
                groupStandard = loaded;
            }
        }

        txtTitle.setText(getString(R.string.associatedColumns_config_title));
        txtTitleBack.setText(getString(R.string.associatedColumns_config_title));

        // Type 1 shows the standard's code and description; in any other case the skill's acronym
        // and description are shown when a skill is present.
        if (getType() == 1 && groupStandard != null && groupStandard.getStandard() != null) {
            txtInfoTarget.setText(String.format("%s %s", groupStandard.getStandard().getCode(), groupStandard.getStandard().getDescription()));
        } else if (groupSkill != null && groupSkill.getSkill() != null) {
            txtInfoTarget.setText(String.format("%s %s", groupSkill.getSkill().getAcronym(), groupSkill.getSkill().getDescription()));
        }
        txtInfoTarget.setVisibility(View.VISIBLE);

        // This dialog has no second step, so only the default header is shown.
        btnBack.setVisibility(View.GONE);
        vHeaderBack.setVisibility(View.GONE);
        vHeaderDefault.setVisibility(View.VISIBLE);

        loadItems();
    }

    @Override
    protected void setColorToViewsByType() {
        int color = getGroupColor();
        setColorToViews(color);
        if (adapter != null) {
            adapter.setColor(color);
        }
    }

    private int getGroupColor() {
        // A standard's group colour is used only for type 1; otherwise the skill's group colour,
        // and the app red when neither has a group.
        if (getType() == 1 && groupStandard != null && groupStandard.getGroup() != null) {
            return groupStandard.getGroup().getRGBColor();
        }
        if (groupSkill != null && groupSkill.getGroup() != null) {
            return groupSkill.getGroup().getRGBColor();
        }
        return getResources().getColor(R.color.additio_red);
    }

    private void loadItems() {
        items.clear();
        selectedBefore.clear();
        weightsBefore.clear();

        // Type 1 reads the rows from the standard; the skill variant also needs the context.
        if (getType() == 1) {
            if (groupStandard != null) {
                items.addAll(groupStandard.getAssociatedColumnsItems());
            }
        } else if (groupSkill != null) {
            items.addAll(groupSkill.getAssociatedColumnsItems(mContext));
        }

        // The snapshot is taken right after loading, before any edit, so it holds the stored
        // state.
        for (AssociatedColumnsStandardSkillHelper item : items) {
            selectedBefore.add(item.isSelected());
            weightsBefore.add(item.getColumnWeight());
        }

        adapter = new AssociatedColumnsStandardSkillConfigAdapter(getActivity(), items, isReadOnly());
        adapter.setColor(getGroupColor());
        adapter.setCheckBoxOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox tag holds the row position; an out-of-range position, or a callback
                // that already matches the row, changes nothing and triggers no refresh.
                Integer position = (Integer) buttonView.getTag();
                if (position != null && position < items.size() && items.get(position).isSelected() != isChecked) {
                    items.get(position).setSelected(isChecked);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        adapter.setViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssociatedColumnsStandardSkillConfigAdapter.ViewHolder holder = (AssociatedColumnsStandardSkillConfigAdapter.ViewHolder) v.getTag();
                // A row click toggles the link only when the dialog is editable and the row is
                // linked directly.
                if (holder != null && holder.position != null && !isReadOnly()) {
                    AssociatedColumnsStandardSkillHelper item = items.get(holder.position);
                    if (!item.isDisabled()) {
                        item.setSelected(!item.isSelected());
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        lvAssociatedColumns.setAdapter(adapter);

        // An empty list shows the no-items text instead of the list.
        txtNoItems.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        lvAssociatedColumns.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Only rows linked directly (enabled) can change: unlinked, or linked with another weight.
     */
    private boolean hasChanges() {
        for (int i = 0; i < items.size(); i++) {
            AssociatedColumnsStandardSkillHelper item = items.get(i);
            // Disabled rows are not editable here, so they never count as a change.
            if (item.isDisabled()) {
                continue;
            }
            if (item.isSelected() != selectedBefore.get(i)) {
                return true;
            }
            String before = weightsBefore.get(i);
            // Weights compare as strings, null-safe: "2" before and "2.5" now is a change, while
            // null before and null now is not.
            if (item.getColumnWeight() == null ? before != null : !item.getColumnWeight().equals(before)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onSaveAction() {
        // Nothing changed, so the dialog closes without writing anything or notifying the target.
        if (!hasChanges()) {
            dismiss();
            return;
        }

        AdditioAsyncTask task = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.skillsAndStandards_alert_recalculating));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                // Runs off the UI thread; its result decides between reporting success and showing
                // a warning.
                mSavedWithoutErrors = saveChanges();
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (mSavedWithoutErrors) {
                    Intent data = new Intent();
                    // Tells the target that relations or weights were changed and values
                    // recalculated.
                    data.putExtra("modified", true);
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                    }
                    // Allows closing even if the host saved its state while the task ran.
                    self.dismissAllowingStateLoss();
                } else {
                    // On failure the dialog stays open with the user's edits still in place.
                    new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                }
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Runs in one transaction: unlinked rows lose their relation, kept rows store their weight, and
     * the skill or standard column is recalculated with the columns that depend on it.
     */
    private boolean saveChanges() {
        SQLiteDatabase db = mDaoSession.getDatabase();
        // With endTransaction in finally, the writes are committed only if
        // setTransactionSuccessful is reached; any exception rolls all of them back.
        db.beginTransaction();
        try {
            for (int i = 0; i < items.size(); i++) {
                AssociatedColumnsStandardSkillHelper item = items.get(i);
                // Rows reached through a rubric row or a standard are never written here.
                if (item.isDisabled()) {
                    continue;
                }

                if (getType() == 1) {
                    ColumnConfigStandard relation = item.getColumnConfigStandard();
                    // A row without a relation of this type has nothing to delete or update, so it
                    // is skipped.
                    if (relation == null) {
                        continue;
                    }
                    if (!item.isSelected()) {
                        // An unticked row loses its link to the standard; a ticked row keeps it
                        // and stores its current weight.
                        mDaoSession.getColumnConfigStandardDao().delete(relation);
                    } else {
                        relation.setWeight(item.getColumnWeight());
                        mDaoSession.getColumnConfigStandardDao().update(relation);
                    }
                } else {
                    ColumnConfigSkill relation = item.getColumnConfigSkill();
                    if (relation == null) {
                        continue;
                    }
                    if (!item.isSelected()) {
                        mDaoSession.getColumnConfigSkillDao().delete(relation);
                    } else {
                        relation.setWeight(item.getColumnWeight());
                        mDaoSession.getColumnConfigSkillDao().update(relation);
                    }
                }

                // The column's cached relation lists are cleared, so later reads see the deleted
                // or updated relations.
                if (item.getColumnConfig() != null) {
                    item.getColumnConfig().resetColumnConfigSkillList();
                    item.getColumnConfig().resetColumnConfigStandardList();
                }
            }

            // The column that holds the calculated values of this skill or standard, if it has
            // one.
            ColumnConfig calculatedColumn = getType() == 1
                    ? (groupStandard != null ? groupStandard.getColumnConfig() : null)
                    : (groupSkill != null ? groupSkill.getColumnConfig() : null);
            if (calculatedColumn != null) {
                // The column itself is recalculated first, so the columns that depend on it read
                // the new values.
                calculatedColumn.updateColumnValuesForcingRecalculation();
                calculatedColumn.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Reported as a failure; the transaction is rolled back in finally.
            return false;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    protected void onCancelAction() {
        // Unsaved edits trigger a confirm dialog; confirming undoes them and closes, any other
        // choice keeps the dialog open.
        if (hasChanges()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Undone before dismiss, so the shared objects are restored before
                        // onDismiss runs the runnable.
                        undoChanges();
                        self.dismiss();
                    }
                }
            };
            new CustomAlertDialog(self, listener).showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
        } else {
            self.dismiss();
        }
    }

    /**
     * Weight edits are written into the relation objects as they are typed, so they are put back
     * when the dialog is closed without saving.
     */
    private void undoChanges() {
        for (int i = 0; i < items.size(); i++) {
            AssociatedColumnsStandardSkillHelper item = items.get(i);
            // The weight is put back only on enabled rows that have a relation, while every row
            // gets its original selected flag back.
            if (!item.isDisabled() && (item.getColumnConfigSkill() != null || item.getColumnConfigStandard() != null)) {
                item.setWeight(weightsBefore.get(i));
            }
            item.setSelected(selectedBefore.get(i));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether after saving, after cancelling or when closed without
        // changes.
        if (runnable != null) {
            runnable.run();
        }
    }
}
