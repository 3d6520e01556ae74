/*
 * Shows a dialog for choosing which tabs and columns of a group to share, filling the base share
 * dialog's hooks for title, checkbox label, layout, color, save and structure type. A
 * non-swipeable pager holds a tab list on page 0 and a column list on page 1; clicking a tab opens
 * page 1 for it, and changePagerPage switches header, form and page together. On save, the
 * selection read from the tabs page must contain a selected tab and no selected column tied to a
 * Google Classroom tab before it becomes the shared text. The child pages are saved and restored
 * under their class names.
 */
package com.melsavik.dialog.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.melsavik.adapter.ColumnConfigListItem;
import com.melsavik.adapter.PagerAdapter;
import com.melsavik.adapter.TabListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;
import com.melsavik.synchronization.SharedStructure;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class ShareStructureGroupDlgFragment extends ShareStructureDlgFragment {

  //<editor-fold desc="initialize">
  private Group group;
  /**
   * Same object as this; it is what onSaveByType passes to CustomAlertDialog.
   */
  private ShareStructureGroupDlgFragment self = this;

  /**
   * Stores the group in the arguments under the key "Group", the same key onCreate reads it back
   * from.
   */
  public static ShareStructureGroupDlgFragment newInstance(Group group) {
    ShareStructureGroupDlgFragment dlgFragment = new ShareStructureGroupDlgFragment();
    Bundle args = new Bundle();
    args.putSerializable("Group", group);
    dlgFragment.setArguments(args);
    return dlgFragment;
  }

  @BindView(R.id.pager) NonSwipeableViewPager pager;
  private ShareStructureGroupPagerTabsDlgFragment mShareGroupStructureDlgTabsPager;
  private ShareStructureGroupPagerColumnConfigsDlgFragment mShareGroupStructureDlgColumnConfigsPager;
  private PagerAdapter pagerAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A theme of 0 lets the normal style use its default theme.
    setStyle(STYLE_NORMAL, 0);
    if (getArguments() != null) {
      if (getArguments().containsKey("Group")) {
        // Without a "Group" argument the group stays null; setColorToViewsByType then falls back
        // to a fixed color, and the child pages are created with null.
        group = (Group) getArguments().getSerializable("Group");
      }
    }
    // The fragment instance survives configuration changes, which is why onDestroyView clears the
    // dismiss message.
    setRetainInstance(true);
    if (!Constants.DEVELOPMENT_MODE) {
      FirebaseCrashlytics.getInstance().log("ShareStructureGroupDlgFragment");
    }
  }
  //</editor-fold>

  //<editor-fold desc="extends ShareStructureDlgFragment">
  @Override
  protected String getTitleLabel() {
    return getString(R.string.group_structure_share);
  }

  @Override
  protected String getCheckboxShareLabel() {
    return getString(R.string.group_structure_share_withSchool);
  }

  @Override
  protected void onBindViewByType(ViewGroup vViewBindContainer) {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.dlgfragment_share_structure_group, null);
    vViewBindContainer.addView(view);
  }

  @Override
  protected void setColorToViewsByType() {
    // Color.parseColor throws IllegalArgumentException if the group's stored hex string is not a
    // valid color.
    super.setColorToViews(group != null ? Color.parseColor(group.getColorHEX()) : ContextCompat.getColor(mContext, R.color.additio_red));
  }

  @Override
  protected String onSaveByType() {
    // Stays null when either check fails, after a warning dialog has been shown; a non-null value
    // is the text built from the selected tabs.
    String result = null;
    if (!isThereASelectedTab()) {
      String errorMessage = getString(R.string.group_structure_share_alertNoSelectedAnyTab);
      CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
      customAlertDialog.showWarningDialog(getString(R.string.alert), errorMessage);
    } else {
      // A tab whose selected flag is null counts as unselected. isThereASelectedTab and
      // validateColumnConfigs apply the same rule.
      ArrayList<TabListItem> selectedTabListItems = new ArrayList<>(Collections2.filter(getTabListItems(), tabListItem -> tabListItem.getSelected() != null && tabListItem.getSelected()));
      // Receives every tab item, not only the selected ones; validateColumnConfigs skips the
      // unselected items itself.
      ColumnConfig columnConfigGoogleClassroom = validateColumnConfigs(getTabListItems());
      if (columnConfigGoogleClassroom != null) {
        String errorMessage = getString(R.string.group_importStructure_classroom_error_apps, columnConfigGoogleClassroom.getTitle());
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
        customAlertDialog.showWarningDialog(getString(R.string.alert), errorMessage);
      } else {
        result = ShareStructureHelper.parseGroupForShare(((AppCommons) mContext.getApplicationContext()).getDaoSession(), selectedTabListItems);
      }
    }
    return result;
  }

  @Override
  protected SharedStructure.Type getSharedStructureType() {
    return SharedStructure.Type.GROUP;
  }

  @Override
  protected void initializeViewsByType(Bundle savedInstanceState) {
    /**
     * INICIALIZAMOS LOS mensajes de advertencia
     */
    txtWarningSelect.setText(String.format("- %s", getString(R.string.copyGroupStructure_warningSelect)));
    txtWarningUnselect.setText(String.format("- %s", getString(R.string.copy_group_structure_dialog_warning_unselect)));

    vSharedFooter.setVisibility(View.VISIBLE);

    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // From page 1 this goes back to page 0. From page 0 it asks for page -1, which
        // changePagerPage ignores.
        changePagerPage(pager.getCurrentItem() - 1);
      }
    });
    /**
     * CREAMOS LOS HIJOS DEL PAGER
     */
    if (savedInstanceState == null) {
      // On a fresh start both pages are created for the group.
      mShareGroupStructureDlgTabsPager = ShareStructureGroupPagerTabsDlgFragment.newInstance(group);
      mShareGroupStructureDlgColumnConfigsPager = ShareStructureGroupPagerColumnConfigsDlgFragment.newInstance(group);
    } else {
      // After recreation both pages are looked up under the class-name keys written by
      // onSaveInstanceState, so the keys in both places must stay in step.
      mShareGroupStructureDlgTabsPager = (ShareStructureGroupPagerTabsDlgFragment) getChildFragmentManager().getFragment(savedInstanceState, ShareStructureGroupPagerTabsDlgFragment.class.getName());
      mShareGroupStructureDlgColumnConfigsPager = (ShareStructureGroupPagerColumnConfigsDlgFragment) getChildFragmentManager().getFragment(savedInstanceState, ShareStructureGroupPagerColumnConfigsDlgFragment.class.getName());
    }
    /**
     * CONFIGURAR LOS HIJOS DEL PAGER
     */
    mShareGroupStructureDlgTabsPager.setCollectionInterface(new ShareGroupTabsInterface() {
      @Override
      public void onTabItemClick(TabListItem tabListItem) {
        // A tab click always opens the column page, loaded with that tab.
        changePagerPage(1, tabListItem);
      }
    });
    mShareGroupStructureDlgColumnConfigsPager.setCollectionInterface(new ShareGroupColumnsInterface() {
      @Override
      public void onColumnConfigItemToggle(ColumnConfigListItem item, boolean isSelected) {
        // The toggle is applied through the item itself, given the DAO session and the current tab
        // list from the tabs page.
        item.setSelected(((AppCommons) mContext.getApplicationContext()).getDaoSession(), isSelected, getTabListItems());
      }
    });

    pagerAdapter = new com.melsavik.adapter.PagerAdapter(getChildFragmentManager());
    // The order of the addFragment calls fixes the page indexes (tabs at 0, columns at 1), and
    // changePagerPage depends on that order.
    pagerAdapter.addFragment(mShareGroupStructureDlgTabsPager);
    pagerAdapter.addFragment(mShareGroupStructureDlgColumnConfigsPager);
    pager.setAdapter(pagerAdapter);
  }
  //</editor-fold>

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys are the ones initializeViewsByType uses to get the pages back after recreation.
    getChildFragmentManager().putFragment(outState, ShareStructureGroupPagerTabsDlgFragment.class.getName(), mShareGroupStructureDlgTabsPager);
    getChildFragmentManager().putFragment(outState, ShareStructureGroupPagerColumnConfigsDlgFragment.class.getName(), mShareGroupStructureDlgColumnConfigsPager);
  }

  /**
   * <p/>
   * Listener del popUp para que responda bien al "Go Back (<-)" del sistema de android
   *
   * @param savedInstanceState Bundle necesario para mostrar el dialog
   * @return Dialog con el listener puesto
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The back key dismisses the dialog on key-down only, so the matching key-up does not dismiss
    // it a second time. Returning false leaves the event unconsumed.
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setOnKeyListener(new Dialog.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            cancel();
          }
        }
        return false;
      }
    });
    return dialog;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The dimensions are reapplied each time the dialog returns to the foreground.
    setDialogDimensions();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // On tablets the size set in onResume is kept when the configuration changes; on phones it is
    // recomputed.
    if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
      setDialogDimensions();
    }
  }

  @Override
  public void onDestroyView() {
    // With a retained instance, clearing the dismiss message stops the dialog from being dismissed
    // when its view is destroyed during a configuration change.
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  public void changePagerPage(Integer page) {
    changePagerPage(page, null);
  }

  /**
   * Reads directly from the tabs page, so it works only after initializeViewsByType has created or
   * restored that page.
   */
  public ArrayList<TabListItem> getTabListItems() {
    return mShareGroupStructureDlgTabsPager.getTabListItem();
  }

  /**
   * Page 0 shows the default header and the name form, and refreshes the tab list. Page 1 first
   * loads the given tab's columns, then hides the form and shows the back header. Any other value,
   * such as -1 from the back button on page 0, does nothing.
   */
  public void changePagerPage(Integer page, TabListItem tabListItem) {
    switch (page) {
      case 0:
        vHeaderDefault.setVisibility(View.VISIBLE);
        vHeaderBack.setVisibility(View.GONE);
        llShareStructureForm.setVisibility(View.VISIBLE);
        mShareGroupStructureDlgTabsPager.refresh();
        pager.setCurrentItem(0);
        break;
      case 1:
        mShareGroupStructureDlgColumnConfigsPager.update(tabListItem);
        vHeaderDefault.setVisibility(View.GONE);
        vHeaderBack.setVisibility(View.VISIBLE);
        llShareStructureForm.setVisibility(View.GONE);
        pager.setCurrentItem(1);
        break;
      default:
        break;
    }
  }

  //<editor-fold desc="Custom Methods">
  private void cancel() {
    dismiss();
  }

  //Devuelve el primer ColumnConfig seleccionado que pertenece a una pestaña de Google Classroom o la referencia en su fórmula; si no hay ninguno, devuelve null
  private ColumnConfig validateColumnConfigs(ArrayList<TabListItem> tabListItems) {
    ColumnConfig columnConfig = null;
    DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
    boolean foundGoogleClassroomCC = false;
    for (TabListItem tabListItem : tabListItems) {
      if (tabListItem.getSelected() != null && tabListItem.getSelected()) {
        Tab tab = tabListItem.getTab();
        // Once a match is found, the next selected tab ends the loop, so later tabs are never
        // checked. For example, with tabs A and B both selected, a match in A returns before B's
        // columns are read.
        if (foundGoogleClassroomCC) {
          break;
        } else {
          tab.resetColumnConfigList();
          for (ColumnConfigListItem columnConfigListItem : tabListItem.getSelectedColumnConfigListItemList()) {
            ColumnConfig currentColumnConfig = columnConfigListItem.getColumnConfig();
            // Each selected column is tested together with the columns its formula depends on.
            foundGoogleClassroomCC = checkColumnConfigFromGoogleClassroomTab(daoSession, currentColumnConfig);
            if (foundGoogleClassroomCC) {
              columnConfig = currentColumnConfig;
              break;
            }
          }
        }
      }
    }

    return columnConfig;
  }

  /**
   * Returns true when the column belongs to a Google Classroom tab, or when it is a calculated
   * formula column and any column its formula references does, checked recursively. For example,
   * formula column F referencing G, where G sits in a Classroom tab, returns true through the call
   * on G. A column with no tab and no formula returns false.
   */
  private boolean checkColumnConfigFromGoogleClassroomTab(DaoSession daoSession, ColumnConfig columnConfig) {
    boolean isCalculatedColumnReferenceGoogleClassroom = false;
    Tab ccTab = columnConfig.getTab();
    isCalculatedColumnReferenceGoogleClassroom = ccTab != null && ccTab.isGoogleClassroomTab();
    if (!isCalculatedColumnReferenceGoogleClassroom) {
      List<ColumnConfig> relatedColumnConfigList = new ArrayList<>();
      if (columnConfig.isCalculatedFormulaColumn()) {
        relatedColumnConfigList.addAll(ColumnConfig.getColumnConfigsFromFormula(daoSession, columnConfig.getFormula(), true));
      }

      // Stops at the first related column that leads to a Classroom tab.
      for (int i = 0; i < relatedColumnConfigList.size(); i++) {
        ColumnConfig relatedColumnConfig = relatedColumnConfigList.get(i);
        isCalculatedColumnReferenceGoogleClassroom = checkColumnConfigFromGoogleClassroomTab(daoSession, relatedColumnConfig);
        if (isCalculatedColumnReferenceGoogleClassroom) {
          break;
        }
      }
    }
    return isCalculatedColumnReferenceGoogleClassroom;
  }

  /**
   * An empty tab list returns false, which makes onSaveByType show the no-selected-tab warning.
   */
  private Boolean isThereASelectedTab() {
    ArrayList<TabListItem> tabListItems = getTabListItems();
    boolean isThereASelectedTab = false;
    for (TabListItem tabListItem : tabListItems) {
      if (tabListItem.getSelected() != null && tabListItem.getSelected()) {
        isThereASelectedTab = true;
        break;
      }
    }
    return isThereASelectedTab;
  }
  //</editor-fold>

  interface ShareGroupTabsInterface {
    /**
     * Callback through which the tabs page reports a clicked tab; it is set in
     * initializeViewsByType.
     */
    void onTabItemClick(TabListItem tabListItem);
  }

  interface ShareGroupColumnsInterface {
    /**
     * Callback through which the column page reports a column being checked or unchecked.
     */
    void onColumnConfigItemToggle(ColumnConfigListItem item, boolean isSelected);
  }

}
