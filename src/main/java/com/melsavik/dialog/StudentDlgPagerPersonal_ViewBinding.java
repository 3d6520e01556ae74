/*
 * Binds seven LinearLayout fields of StudentDlgPagerPersonal (address, phone, email, birthday and
 * the two responsible sections) to views found in a source view, and clears them again on unbind.
 * The constructor does all lookups at once and stores the target, and unbind uses that stored
 * reference to null every field.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class StudentDlgPagerPersonal_ViewBinding implements Unbinder {
  private StudentDlgPagerPersonal target;

  public StudentDlgPagerPersonal_ViewBinding(StudentDlgPagerPersonal target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an error naming the field when the id is absent or the
    // view is not a LinearLayout.
    target.llAddress1 = Utils.findRequiredViewAsType(source, R.id.ll_address_1, "field 'llAddress1'", LinearLayout.class);
    target.llAddress2 = Utils.findRequiredViewAsType(source, R.id.ll_address_2, "field 'llAddress2'", LinearLayout.class);
    target.llPhoneNumber = Utils.findRequiredViewAsType(source, R.id.ll_phone_number, "field 'llPhoneNumber'", LinearLayout.class);
    target.llEmail = Utils.findRequiredViewAsType(source, R.id.ll_email, "field 'llEmail'", LinearLayout.class);
    target.llBirthday = Utils.findRequiredViewAsType(source, R.id.ll_birthday, "field 'llBirthday'", LinearLayout.class);
    target.llResponsible1 = Utils.findRequiredViewAsType(source, R.id.layout_responsible1, "field 'llResponsible1'", LinearLayout.class);
    target.llResponsible2 = Utils.findRequiredViewAsType(source, R.id.layout_responsible2, "field 'llResponsible2'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    StudentDlgPagerPersonal target = this.target;
    // A second call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llAddress1 = null;
    target.llAddress2 = null;
    target.llPhoneNumber = null;
    target.llEmail = null;
    target.llBirthday = null;
    target.llResponsible1 = null;
    target.llResponsible2 = null;
  }
}
