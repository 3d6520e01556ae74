/*
 * Binds each annotated view field of ImportStructureDlgFragment from the inflated layout and later
 * releases them. The constructor looks up every id in the source view, casts it to the field's
 * type and assigns it; unbind sets each field back to null and detaches the target, so a second
 * unbind throws.
 */
package com.melsavik.dialog.share;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class ImportStructureDlgFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; it is null after unbind, which is how a repeated unbind is detected.
   */
  private ImportStructureDlgFragment target;

  public ImportStructureDlgFragment_ViewBinding(ImportStructureDlgFragment target, View source) {
    this.target = target;

    // Each lookup throws with the field's name if the id is missing from the source view or the
    // view has the wrong type, so every listed id must exist in the layout.
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TypefaceTextView.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'btnCancel'", TypefaceTextView.class);
    target.btnOk = Utils.findRequiredViewAsType(source, R.id.btn_import_code, "field 'btnOk'", Button.class);
    target.vTabs = Utils.findRequiredViewAsType(source, R.id.tabs_import_structure, "field 'vTabs'", ViewGroup.class);
    target.tabSchoolStructures = Utils.findRequiredViewAsType(source, R.id.tab_school_structures, "field 'tabSchoolStructures'", ViewGroup.class);
    target.txtSchoolStructures = Utils.findRequiredViewAsType(source, R.id.txt_school_structures, "field 'txtSchoolStructures'", TypefaceTextView.class);
    // Underline fields are plain View, so they are looked up without a type cast.
    target.lineSchoolStructures = Utils.findRequiredView(source, R.id.line_school_structures, "field 'lineSchoolStructures'");
    target.tabContentStructureList = Utils.findRequiredViewAsType(source, R.id.tab_content_structure_list, "field 'tabContentStructureList'", ViewGroup.class);
    target.tvImportStructureInfoList = Utils.findRequiredViewAsType(source, R.id.tv_import_structure_info_list, "field 'tvImportStructureInfoList'", TypefaceTextView.class);
    target.mTxtNoItems = Utils.findRequiredViewAsType(source, R.id.txt_no_share_structure_items, "field 'mTxtNoItems'", TypefaceTextView.class);
    target.lvStructures = Utils.findRequiredViewAsType(source, R.id.lv_structures, "field 'lvStructures'", ListView.class);
    target.tabStructureCode = Utils.findRequiredViewAsType(source, R.id.tab_structure_code, "field 'tabStructureCode'", ViewGroup.class);
    target.txtStructureCode = Utils.findRequiredViewAsType(source, R.id.txt_structure_code, "field 'txtStructureCode'", TypefaceTextView.class);
    target.lineStructureCode = Utils.findRequiredView(source, R.id.line_structure_code, "field 'lineStructureCode'");
    target.tabContentStructureCode = Utils.findRequiredViewAsType(source, R.id.tab_content_import_structure_code, "field 'tabContentStructureCode'", ViewGroup.class);
    target.etCode = Utils.findRequiredViewAsType(source, R.id.et_code, "field 'etCode'", EditText.class);
    target.tvImportStructureInfoCode = Utils.findRequiredViewAsType(source, R.id.tv_import_structure_info_code, "field 'tvImportStructureInfoCode'", TypefaceTextView.class);
    target.edtSearch = Utils.findRequiredViewAsType(source, R.id.edt_search, "field 'edtSearch'", EditText.class);
    target.txtSearchCancel = Utils.findRequiredViewAsType(source, R.id.txt_search_cancel, "field 'txtSearchCancel'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    ImportStructureDlgFragment target = this.target;
    // Unbinding twice is an error rather than a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is detached before its fields are cleared.
    this.target = null;

    // Nulling the fields drops the fragment's references to the old view tree.
    target.txtTitle = null;
    target.btnCancel = null;
    target.btnOk = null;
    target.vTabs = null;
    target.tabSchoolStructures = null;
    target.txtSchoolStructures = null;
    target.lineSchoolStructures = null;
    target.tabContentStructureList = null;
    target.tvImportStructureInfoList = null;
    target.mTxtNoItems = null;
    target.lvStructures = null;
    target.tabStructureCode = null;
    target.txtStructureCode = null;
    target.lineStructureCode = null;
    target.tabContentStructureCode = null;
    target.etCode = null;
    target.tvImportStructureInfoCode = null;
    target.edtSearch = null;
    target.txtSearchCancel = null;
  }
}
