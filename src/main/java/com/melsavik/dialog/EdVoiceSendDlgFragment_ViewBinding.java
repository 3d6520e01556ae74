/*
 * Binds the views of an EdVoiceSendDlgFragment layout into the fragment's fields and later clears
 * them. The constructor looks up each view by id in the given root view and assigns it to the
 * target. unbind nulls the same fields and drops the held target, so it can run only once after
 * construction.
 */
package com.melsavik.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class EdVoiceSendDlgFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled in; the constructor sets it and unbind nulls it, and unbind
   * uses that null to detect a repeated call.
   */
  private EdVoiceSendDlgFragment target;

  public EdVoiceSendDlgFragment_ViewBinding(EdVoiceSendDlgFragment target, View source) {
    this.target = target;

    // Each lookup is required: ButterKnife's findRequiredViewAsType throws if the id is absent
    // from source or the view is not of the requested class, naming the quoted field in the
    // message, so a layout missing any of these ids fails here instead of leaving a null field.
    target.rlCommunicationsMessageEventConfirmation = Utils.findRequiredViewAsType(source, R.id.rl_communications_message_event_confirmation, "field 'rlCommunicationsMessageEventConfirmation'", ViewGroup.class);
    target.txtSendMessageEventConfirmation = Utils.findRequiredViewAsType(source, R.id.txt_send_message_event_confirmation, "field 'txtSendMessageEventConfirmation'", TextView.class);
    target.cbSendMessageEventConfirmation = Utils.findRequiredViewAsType(source, R.id.cb_send_message_event_confirmation, "field 'cbSendMessageEventConfirmation'", CheckBox.class);
    target.modalTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'modalTitle'", TextView.class);
    target.llMessageFile = Utils.findRequiredViewAsType(source, R.id.ll_message_file, "field 'llMessageFile'", LinearLayout.class);
    target.txtMessageFile = Utils.findRequiredViewAsType(source, R.id.txt_message_file, "field 'txtMessageFile'", TextView.class);
    // These lookups cast to the app's TypefaceTextView, so the layout must declare that class for
    // these ids.
    target.tvLinkVideo = Utils.findRequiredViewAsType(source, R.id.txt_link_video, "field 'tvLinkVideo'", TypefaceTextView.class);
    target.tvAttachComment = Utils.findRequiredViewAsType(source, R.id.tv_attach_comment, "field 'tvAttachComment'", TypefaceTextView.class);
    target.tvAttachRubric = Utils.findRequiredViewAsType(source, R.id.tv_attach_rubric, "field 'tvAttachRubric'", TypefaceTextView.class);
    target.cbAttachComment = Utils.findRequiredViewAsType(source, R.id.cb_attach_comment, "field 'cbAttachComment'", CheckBox.class);
    target.cbAttachRubric = Utils.findRequiredViewAsType(source, R.id.cb_attach_rubric, "field 'cbAttachRubric'", CheckBox.class);
    target.llAttachComment = Utils.findRequiredViewAsType(source, R.id.ll_attach_comment, "field 'llAttachComment'", LinearLayout.class);
    target.llAttachRubric = Utils.findRequiredViewAsType(source, R.id.ll_attach_rubric, "field 'llAttachRubric'", LinearLayout.class);
    target.ivMessageFile = Utils.findRequiredViewAsType(source, R.id.iv_message_file, "field 'ivMessageFile'", ImageView.class);
  }

  @Override
  public void unbind() {
    EdVoiceSendDlgFragment target = this.target;
    // A second unbind call finds target already null and throws instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is cleared here, so the fragment keeps no view
    // references once it is unbound; the two lists must stay in step when a binding is added or
    // removed.
    target.rlCommunicationsMessageEventConfirmation = null;
    target.txtSendMessageEventConfirmation = null;
    target.cbSendMessageEventConfirmation = null;
    target.modalTitle = null;
    target.llMessageFile = null;
    target.txtMessageFile = null;
    target.tvLinkVideo = null;
    target.tvAttachComment = null;
    target.tvAttachRubric = null;
    target.cbAttachComment = null;
    target.cbAttachRubric = null;
    target.llAttachComment = null;
    target.llAttachRubric = null;
    target.ivMessageFile = null;
  }
}
