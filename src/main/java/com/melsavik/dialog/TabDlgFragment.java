/*
 * A dialog for creating or editing a Tab of a Group. The tab arrives serialized in the arguments.
 * onCreateView fills the form from it when it already has an id, and tints the controls with the
 * group colour. The save, cancel and delete buttons and the back key all go through save, cancel
 * or delete, and the first two use hasChanges. Each successful outcome reports to the target
 * fragment through onActivityResult with the tab in the extras, then dismisses. Assistance tabs
 * expose only header height and vertical column titles. Deleting also strips the removed tab from
 * the skill and standard tabs' trimester configuration.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.SupportSeekBar;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.CountlyManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.TabConfiguration;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;
import com.melsavik.model.TabDao;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class TabDlgFragment extends CustomDialogFragment  {
  /**
   * Application context, set in onCreateView; it is cast to AppCommons to reach the DAO session
   * and the tablet flag, and is passed when hiding the keyboard.
   */
  private Context context;

  private RelativeLayout fragmentContainer;

  /**
   * Removed from fragmentContainer and set to null after a configuration change.
   */
  private FloatingHelpLayout floatingHelp;

  private TabDao tabDao;

  /**
   * The tab being edited; save writes the form values into this same object before persisting and
   * returning it.
   */
  private Tab tab;

  private FloatLabeledEditText editTitle;

  private FloatLabeledEditText editSubtitle;

  private TypefaceTextView tvHeaderHeightValue;

  private SupportSeekBar sbHeaderHeight;

  private CheckBox chckVerticalColumnTitles;

  private CheckBox chckHiddenTab;

  private CheckBox chckQuickColumns;

  /**
   * Builds a tab with no id, so the dialog opens in create mode and save takes the insert path.
   */
  public static TabDlgFragment newInstance(Group group) {
    Tab tab = new Tab();
    tab.setGroup(group);

    return TabDlgFragment.newInstance(tab);
  }

  /**
   * The tab is stored under "Tab", the key onCreate reads back and the key every result intent
   * uses.
   */
  public static TabDlgFragment newInstance(Tab tab) {
    TabDlgFragment frag = new TabDlgFragment();
    Bundle args = new Bundle();
    args.putSerializable("Tab", tab);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setStyle(STYLE_NORMAL, 0);

    // Callers must go through newInstance, because onCreateView dereferences tab without a null
    // check.
    if (getArguments() != null && getArguments().containsKey("Tab")) {
      // Creando el fragmento desde un savedinstancestate o desde los argumentos
      tab = (Tab) getArguments().getSerializable("Tab");
    }

    // The Crashlytics breadcrumb is written only when not in development mode.
    if (! Constants.DEVELOPMENT_MODE) {
      FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
      firebaseCrashlytics.log("TabDlgFragment");
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // requestFeature has to run before the window content is set, which is why it comes first
    // here.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getDialog().setCanceledOnTouchOutside(false);
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    context = getActivity().getApplicationContext();

    final View view = inflater.inflate(R.layout.dlgfragment_addtab, container, false);

    fragmentContainer = (RelativeLayout) view.findViewById(R.id.fragment_container);

    tabDao = ((AppCommons) context).getDaoSession().getTabDao();

    editTitle = (FloatLabeledEditText) view.findViewById(R.id.edit_title);
    editSubtitle = (FloatLabeledEditText) view.findViewById(R.id.edit_subtitle);

    tvHeaderHeightValue = (TypefaceTextView) view.findViewById(R.id.txt_tab_header_height_value);
    // The label starts at the minimum because progress starts at 0.
    tvHeaderHeightValue.setText(String.format("%.0f px", Tab.HEADER_HEIGHT_MIN));
    sbHeaderHeight = (SupportSeekBar) view.findViewById(R.id.sb_tab_header_height);
    // The seek bar works as an offset from HEADER_HEIGHT_MIN: progress 0 is the minimum and max
    // progress is HEADER_HEIGHT_MAX. With a minimum of 40, progress 30 is shown as "70 px".
    sbHeaderHeight.setMax(Tab.HEADER_HEIGHT_MAX.intValue() - Tab.HEADER_HEIGHT_MIN.intValue());
    sbHeaderHeight.setProgress(0);
    sbHeaderHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
        // %.0f shows the sum as whole pixels.
        tvHeaderHeightValue.setText(
            String.format("%.0f px", Double.valueOf(progress + Tab.HEADER_HEIGHT_MIN.doubleValue()))
        );
      }

      @Override
      public void onStartTrackingTouch(final SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(final SeekBar seekBar) {

      }
    });

    chckVerticalColumnTitles = (CheckBox) view.findViewById(R.id.chck_tab_vertical_column_title);

    chckHiddenTab = (CheckBox) view.findViewById(R.id.chck_tab_hidden);

    chckQuickColumns = (CheckBox) view.findViewById(R.id.chck_quick_column);

    // Cargar los datos del tab
    if (savedInstanceState == null && tab.getId() != null) {
      // Only a persisted tab is loaded, and only on first creation, so after recreation the stored
      // values do not overwrite what the user had entered.
      editTitle.setText(tab.getTitle());
      editSubtitle.setText(tab.getSubtitle());

      if (tab.getHeaderHeight() != null) {
        // Inverse of the save mapping: the stored height minus the minimum gives the progress. A
        // null height leaves progress 0, which is the minimum.
        sbHeaderHeight.setProgress(tab.getHeaderHeightInt() - Tab.HEADER_HEIGHT_MIN.intValue());
      }

      // A null flag leaves the checkbox in its layout state.
      if (tab.getVerticalColumnTitles() != null) chckVerticalColumnTitles.setChecked(tab.getVerticalColumnTitles());

      if (tab.getHidden() != null) chckHiddenTab.setChecked(tab.getHidden());

      if (tab.getIsQuick() != null) chckQuickColumns.setChecked(tab.getIsQuick());
    }

    // Hints, labels, seek bar and checkboxes are tinted only when the group has a colour, but the
    // save button below is coloured from getRGBColor either way.
    if (tab.getGroup().getColor() != null) {
      editTitle.setHintTextColor(tab.getGroup().getRGBColor());
      editSubtitle.setHintTextColor(tab.getGroup().getRGBColor());

      ((TypefaceTextView) view.findViewById(R.id.txt_tab_header_height)).setTextColor(tab.getGroup().getRGBColor());
      ((TypefaceTextView) view.findViewById(R.id.txt_tab_vertical_column_title)).setTextColor(tab.getGroup().getRGBColor());
      ((TypefaceTextView) view.findViewById(R.id.txt_tab_hidden_title)).setTextColor(tab.getGroup().getRGBColor());
      ((TypefaceTextView) view.findViewById(R.id.txt_quick_column)).setTextColor(tab.getGroup().getRGBColor());

      // Set tint color of seekbar and checkboxes
      sbHeaderHeight.getProgressDrawable().setColorFilter(tab.getGroup().getRGBColor(), PorterDuff.Mode.SRC_ATOP);
      // mutate() gives this view its own drawable state, so the colour filter does not reach other
      // views that share the same drawable.
      sbHeaderHeight.getSeekBarThumb().mutate().setColorFilter(tab.getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
      chckVerticalColumnTitles.getBackground().mutate().setColorFilter(tab.getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
      chckHiddenTab.getBackground().mutate().setColorFilter(tab.getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
      chckQuickColumns.getBackground().mutate().setColorFilter(tab.getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
    }

    TypefaceTextView saveButton = (TypefaceTextView) view.findViewById(R.id.txt_save);
    saveButton.setTextColor(tab.getGroup().getRGBColor());
    // Debounced so taps that come within GROUP_DETAILS_TIME_BETWEEN_CLICKS do not start a second
    // save. The keyboard is hidden before any dialog is shown.
    saveButton.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
      @Override
      public void onDebouncedClick(View v) {
        DialogHelper.hideDialogKeyboard(context, getDialog());

        save();
      }
    });

    TypefaceTextView cancelButton = (TypefaceTextView) view.findViewById(R.id.txt_cancel);
    // Same debounce and keyboard handling as save; the unsaved-changes check happens inside
    // cancel.
    cancelButton.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
      @Override
      public void onDebouncedClick(View v) {
        DialogHelper.hideDialogKeyboard(context, getDialog());

        cancel();
      }
    });

    final TypefaceTextView deleteButton = (TypefaceTextView) view.findViewById(R.id.txt_delete);
    // Delete shows its own confirmation inside delete.
    deleteButton.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
      @Override
      public void onDebouncedClick(View v) {
        DialogHelper.hideDialogKeyboard(context, getDialog());

        delete();
      }
    });

    // An existing tab gets the edit title and a visible delete button; a new tab keeps the layout
    // defaults.
    if (tab.getId() != null) {
      ((TextView) view.findViewById(R.id.txt_title)).setText(R.string.title_tab);
      deleteButton.setVisibility(View.VISIBLE);
    }

    if (tab.getIsAssistance() != null && tab.getIsAssistance()) {
      // Si es un tab de assistencia o convivencia., no hay nombre noi subtitulo
      // No permitir borrar
      // ni puede estar como quick
      deleteButton.setVisibility(View.GONE);
      // This runs after the edit-mode block, so GONE overrides the VISIBLE set there for an
      // existing assistance tab.
      editTitle.setVisibility(View.GONE);
      editSubtitle.setVisibility(View.GONE);
      view.findViewById(R.id.title_divider).setVisibility(View.GONE);
      view.findViewById(R.id.subtitle_divider).setVisibility(View.GONE);

      ((LinearLayout) view.findViewById(R.id.ll_tab_hidden)).setVisibility(View.GONE);
      ((LinearLayout) view.findViewById(R.id.ll_quick_column)).setVisibility(View.GONE);
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Dimensions are applied on every resume, so they fit the current window.
    setDialogDimensions();
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Only non-tablet devices recompute the dialog size on configuration change.
    if (! ((AppCommons)context.getApplicationContext()).getIsTablet()) {
      setDialogDimensions();
    }

    // Posted, so the removal runs after the current layout pass instead of during the
    // configuration callback.
    fragmentContainer.post(new Runnable() {
      @Override
      public void run() {
        if (floatingHelp != null && floatingHelp.getParent() != null) {
          fragmentContainer.removeView(floatingHelp);
        }

        floatingHelp = null;
      }
    });
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Back key-down goes through cancel so the unsaved-changes prompt appears; returning true
    // stops the default dismissal.
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(final DialogInterface dialog, final int keyCode,
          final KeyEvent event) {
        boolean consumed = false;

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
          cancel();
          consumed = true;
        }

        return consumed;
      }

    });
    return dialog;
  }

  /**
   * Compares each control with the tab's stored value. A null stored value counts as unchanged
   * only while the control is at its default: empty text, progress 0 or unchecked. For example, a
   * null height with progress 0 is unchanged, but a null height with progress 5 is a change.
   * Assistance tabs check only the two fields they show.
   */
  private Boolean hasChanges() {
    if (tab.getIsAssistance() != null && tab.getIsAssistance()) {
      return (tab.getHeaderHeight() != null && tab.getHeaderHeight().doubleValue() != sbHeaderHeight.getProgress() + Tab.HEADER_HEIGHT_MIN.doubleValue())
          || (tab.getHeaderHeight() == null && sbHeaderHeight.getProgress() > 0)
          || (tab.getVerticalColumnTitles() != null && !tab.getVerticalColumnTitles().equals(chckVerticalColumnTitles.isChecked()))
          || (tab.getVerticalColumnTitles() == null && chckVerticalColumnTitles.isChecked());
    }

    // Text is compared untrimmed, so added trailing spaces count as a change even though save
    // trims the title.
    return (tab.getTitle() != null && !tab.getTitle().equals(editTitle.getTextString()))
        || (tab.getTitle() == null && !editTitle.getTextString().isEmpty())
        || (tab.getSubtitle() != null && !tab.getSubtitle().equals(editSubtitle.getTextString()))
        || (tab.getSubtitle() == null && !editSubtitle.getTextString().isEmpty())
        || (tab.getHeaderHeight() != null && tab.getHeaderHeight().doubleValue() != sbHeaderHeight.getProgress() + Tab.HEADER_HEIGHT_MIN.doubleValue())
        || (tab.getHeaderHeight() == null && sbHeaderHeight.getProgress() > 0)
        || (tab.getVerticalColumnTitles() != null && !tab.getVerticalColumnTitles().equals(chckVerticalColumnTitles.isChecked()))
        || (tab.getVerticalColumnTitles() == null && chckVerticalColumnTitles.isChecked())
        || (tab.getHidden() != null && !tab.getHidden().equals(chckHiddenTab.isChecked()))
        || (tab.getHidden() == null && chckHiddenTab.isChecked())
        || (tab.getIsQuick() != null && !tab.getIsQuick().equals(chckQuickColumns.isChecked()))
        || (tab.getIsQuick() == null && chckQuickColumns.isChecked());
  }

  /**
   * Outcomes: no changes returns the tab untouched, an assistance tab is updated, and a regular
   * tab is validated and then updated or inserted. A failed validation returns early and leaves
   * the dialog open.
   */
  private void save() {
    // Validar si ha habido cambios
    if (!hasChanges()) {
      // With no changes nothing is written; a new tab with every control at its default comes back
      // with its id still null.
      Intent intent = new Intent();
      Bundle extras = new Bundle();
      extras.putSerializable("Tab", tab);
      intent.putExtras(extras);

      getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
      dismiss();
    } else {
      if (tab.getIsAssistance() != null && tab.getIsAssistance()) {
        // Convivencia
        tab.setHeaderHeight(sbHeaderHeight.getProgress() + Tab.HEADER_HEIGHT_MIN);
        tab.setVerticalColumnTitles(chckVerticalColumnTitles.isChecked());

        if (tab.getId() != null) {
          // Modificar
          tabDao.update(tab);
        }

        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putSerializable("Tab", tab);
        intent.putExtras(extras);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
      } else {
        // Quitar los espacios del titulo si los hay
        if (editTitle.getText().toString().length() > 0) {
          // Trimming first means a title made only of spaces becomes empty and fails the required
          // check.
          editTitle.setText(editTitle.getText().toString().trim());
        }

        // Validar campos obligatorios
        if (editTitle.getText().toString().isEmpty()) {
          // The warning returns without dismissing, and the tab has not been modified yet.
          new CustomAlertDialog(this, null).showWarningDialog(getString(R.string.alert), getString(R.string.tab_dialog_required_fields));
          return;
        }

        // The form values are copied into the tab only after the title check passes.
        tab.setTitle(editTitle.getText().toString());
        tab.setSubtitle(editSubtitle.getText().toString());

        tab.setHeaderHeight(sbHeaderHeight.getProgress() + Tab.HEADER_HEIGHT_MIN);
        tab.setVerticalColumnTitles(chckVerticalColumnTitles.isChecked());
        tab.setHidden(chckHiddenTab.isChecked());
        tab.setIsQuick(chckQuickColumns.isChecked());

        if (tab.getId() != null) {
          // Modificar
          tabDao.update(tab);
        } else {
          // Validar el número de tabs
          if (tab.getGroup().getTabList().size() >= 50) {
            new CustomAlertDialog(this, null).showWarningDialog(getString(R.string.alert), getString(R.string.max_tab_number_warning));
            return;
          } else {
            // Insertar
            tab.getGroup().resetTabList();
            tab.setPosition(Tab.getMaxPosition(tab.getGroup().getTabList()) + 1);

            tabDao.insert(tab);

            // ***************** Countly **********************
            CountlyManager.getInstance().trackEvent("tab_created");
            // Fin de countly
          }
        }

        // The edited or inserted tab goes back under "Tab" for the target fragment to apply.
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putSerializable("Tab", tab);
        intent.putExtras(extras);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
      }
    }
  }

  /**
   * A confirmation appears only when there are changes; only its positive button dismisses without
   * saving, and any other choice keeps the dialog open.
   */
  private void cancel() {
    if (hasChanges()) {
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            dismiss();
          }
        }
      };
      new CustomAlertDialog(this, dialogClickListener).showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
    } else {
      dismiss();
    }
  }

  private void delete() {
    // If the tab's check reports columns used by a formula, deletion is refused with a message;
    // otherwise the user must confirm.
    if (! tab.checkIfHasColumnConfigsThatBelongsToAFormula()) {
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            tab.getPosition();
            Group group = tab.getGroup();
            // Column ids are collected before the tab is deleted so the caller can be told which
            // columns went away.
            List<Object> listColumnsIds = new ArrayList<>();
            for (ColumnConfig columnConfig : tab.getColumnConfigList()) {
              listColumnsIds.add(columnConfig.getId());
            }

            // Eliminar referencias a esta formula
            ColumnConfig.RemoveRecalculatingDependentsFromColumnConfigs(tab.getColumnConfigList());

            // After the delete, resetting the group's list makes getTabList leave out the removed
            // tab, so the GUID collection below holds only the remaining tabs.
            tab.delete();

            group.resetTabList();

            // MArcos legales
            Tab skillTab = group.getSkillTab();
            Tab standardTab = group.getStandardTab();
            if (skillTab != null || standardTab != null) {
              // Collections2.transform gives a view that maps each remaining tab to its GUID as it
              // is iterated.
              Collection<String> tabGuids = Collections2.transform(group.getTabList(), new Function<Tab, String>() {
                @Nullable
                @Override
                public String apply(@Nullable final Tab origin) {
                  return origin.getGuid();
                }
              });

              if (skillTab != null) {
                // Reconstruir la configuracion
                TabConfiguration tabConfiguration = TabConfiguration.build(skillTab);

                // Only a non-empty configuration is rebuilt with the remaining GUIDs, written back
                // as a string and updated.
                if (! tabConfiguration.isEmpty()) {
                  // Remover los id eliminados
                  tabConfiguration.recalculateTrimesterTabs(tabGuids);

                  skillTab.setSkillsAndStandardsConfig(tabConfiguration.toString());
                  skillTab.update();
                }
              }

              if (standardTab != null) {
                // Reconstruir la configuracion
                TabConfiguration tabConfiguration = TabConfiguration.build(standardTab);

                if (! tabConfiguration.isEmpty()) {
                  // Remover los id eliminados
                  tabConfiguration.recalculateTrimesterTabs(tabGuids);

                  standardTab.setSkillsAndStandardsConfig(tabConfiguration.toString());
                  standardTab.update();
                }
              }
            }

            Intent intent = new Intent();
            Bundle extras = new Bundle();
            // A null "Tab" together with "TabDeleted" lets the receiver tell a deletion from a
            // save; "ColumnConfigs" carries the collected id list, which is an ArrayList and so
            // Serializable.
            extras.putSerializable("Tab", null);
            extras.putSerializable("TabDeleted", tab);
            extras.putSerializable("ColumnConfigs", (Serializable) listColumnsIds);

            intent.putExtras(extras);

            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            dismiss();
          }
        }
      };

      new CustomAlertDialog(this, dialogClickListener).showConfirmDialog(getString(R.string.alert), getString(R.string.tab_delete_message));
    } else {
      // Only a message is shown in this case and nothing is deleted.
      new CustomAlertDialog(this, null)
          .showMessageDialog(getString(R.string.tab_canNotDelete_columnIsPresentInFormulaOfOtherTab));
    }
  }
}
