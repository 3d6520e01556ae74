/*
 * Copies views from an inflated layout into the package-visible fields of
 * AbstractNotePagerEditorFragment by resource id, and clears them again later. The constructor
 * does all the lookups at once through Butter Knife's Utils.findRequiredViewAsType, which throws
 * if a view is missing or is not of the requested class. The string in each call is the field
 * description used in that error message. unbind() is the only other entry point: it nulls every
 * field set in the constructor and can succeed only once per binding instance.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.custom.AdditioLabelsTextView;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.RichEditor;
import com.melsavik.custom.TypefaceTextView;

public class AbstractNotePagerEditorFragment_ViewBinding implements Unbinder {
    /**
     * Fragment whose fields are filled; it stays non-null from construction until the first
     * unbind(), and that null is what marks the bindings as cleared.
     */
    private AbstractNotePagerEditorFragment target;

    /**
     * source must be the root view that contains every id below, because each lookup is required.
     * A single absent id aborts construction before the remaining fields are assigned.
     */
    public AbstractNotePagerEditorFragment_ViewBinding(AbstractNotePagerEditorFragment target, View source) {
        this.target = target;

        target.mEditor = Utils.findRequiredViewAsType(source, R.id.richeditor, "field 'mEditor'", RichEditor.class);
        target.etTitle = Utils.findRequiredViewAsType(source, R.id.edit_name, "field 'etTitle'", FloatLabeledEditText.class);
        target.txtTitleText = Utils.findRequiredViewAsType(source, R.id.txt_title_text, "field 'txtTitleText'", TypefaceTextView.class);
        target.txtSelectGroup = Utils.findRequiredViewAsType(source, R.id.txt_select_group, "field 'txtSelectGroup'", TypefaceTextView.class);
        // The field name and the layout id differ here, so renaming either one means updating this
        // line and the matching null assignment in unbind().
        target.txtSubSection = Utils.findRequiredViewAsType(source, R.id.txt_mayorThan, "field 'txtSubSection'", TypefaceTextView.class);
        target.txtSelectStudent = Utils.findRequiredViewAsType(source, R.id.txt_select_student, "field 'txtSelectStudent'", TypefaceTextView.class);
        target.txtAttachSession = Utils.findRequiredViewAsType(source, R.id.txt_attach_session, "field 'txtAttachSession'", TypefaceTextView.class);
        target.txtSave = Utils.findRequiredViewAsType(source, R.id.txt_save, "field 'txtSave'", TypefaceTextView.class);
        target.txtLastModified = Utils.findRequiredViewAsType(source, R.id.txt_last_modified, "field 'txtLastModified'", TypefaceTextView.class);
        target.txtFontSize = Utils.findRequiredViewAsType(source, R.id.txt_fontsize, "field 'txtFontSize'", TypefaceTextView.class);
        target.txtFolder = Utils.findRequiredViewAsType(source, R.id.txt_folder_config, "field 'txtFolder'", TypefaceTextView.class);
        target.btnAlignLeft = Utils.findRequiredViewAsType(source, R.id.action_align_left, "field 'btnAlignLeft'", ImageButton.class);
        target.btnAlignCenter = Utils.findRequiredViewAsType(source, R.id.action_align_center, "field 'btnAlignCenter'", ImageButton.class);
        target.btnAlignRight = Utils.findRequiredViewAsType(source, R.id.action_align_right, "field 'btnAlignRight'", ImageButton.class);
        target.btnAlignJustify = Utils.findRequiredViewAsType(source, R.id.action_align_justify, "field 'btnAlignJustify'", ImageButton.class);
        target.ivIconFile = Utils.findRequiredViewAsType(source, R.id.iv_icon_file, "field 'ivIconFile'", ImageView.class);
        target.ivFilesBallon = Utils.findRequiredViewAsType(source, R.id.iv_ballon, "field 'ivFilesBallon'", ImageView.class);
        target.tvFilesBallon = Utils.findRequiredViewAsType(source, R.id.tv_ballon, "field 'tvFilesBallon'", TypefaceTextView.class);
        target.flFiles = Utils.findRequiredViewAsType(source, R.id.fl_icon_file, "field 'flFiles'", FrameLayout.class);
        target.txtDelete = Utils.findRequiredViewAsType(source, R.id.txt_delete, "field 'txtDelete'", TypefaceTextView.class);
        target.txtOptions = Utils.findRequiredViewAsType(source, R.id.txt_options, "field 'txtOptions'", TypefaceTextView.class);
        target.mChipEditTextView = Utils.findRequiredViewAsType(source, R.id.chipView, "field 'mChipEditTextView'", AdditioLabelsTextView.class);
        target.txtNoteLabel = Utils.findRequiredViewAsType(source, R.id.txt_note_label, "field 'txtNoteLabel'", TypefaceTextView.class);
        target.txtFolderTitle = Utils.findRequiredViewAsType(source, R.id.txt_folder_title, "field 'txtFolderTitle'", TypefaceTextView.class);
        target.ivFolderConfig = Utils.findRequiredViewAsType(source, R.id.iv_folder_config, "field 'ivFolderConfig'", ImageView.class);
    }

    /**
     * Releases the fragment's references to its views so they are not held after the view
     * hierarchy is gone. Each field assigned in the constructor must have a matching null line
     * here.
     */
    @Override
    public void unbind() {
        AbstractNotePagerEditorFragment target = this.target;
        // A second call finds target already null and throws instead of silently doing nothing, so
        // callers must unbind exactly once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The binding's own reference is cleared before the fields, so the guard above already
        // trips on any later call.
        this.target = null;

        target.mEditor = null;
        target.etTitle = null;
        target.txtTitleText = null;
        target.txtSelectGroup = null;
        target.txtSubSection = null;
        target.txtSelectStudent = null;
        target.txtAttachSession = null;
        target.txtSave = null;
        target.txtLastModified = null;
        target.txtFontSize = null;
        target.txtFolder = null;
        target.btnAlignLeft = null;
        target.btnAlignCenter = null;
        target.btnAlignRight = null;
        target.btnAlignJustify = null;
        target.ivIconFile = null;
        target.ivFilesBallon = null;
        target.tvFilesBallon = null;
        target.flFiles = null;
        target.txtDelete = null;
        target.txtOptions = null;
        target.mChipEditTextView = null;
        target.txtNoteLabel = null;
        target.txtFolderTitle = null;
        target.ivFolderConfig = null;
    }
}
