/*
 * Binds a RegisterCloudDlgFragment to its layout: the constructor finds the two login buttons and
 * the social-register LinearLayout in the given root view and stores them on the fragment, and
 * unbind later nulls those fields and drops the held target.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class RegisterCloudDlgFragment_ViewBinding implements Unbinder {
    private RegisterCloudDlgFragment target;

    public RegisterCloudDlgFragment_ViewBinding(RegisterCloudDlgFragment target, View source) {
        this.target = target;

        target.btnLoginGoogle = Utils.findRequiredView(source, R.id.btn_login_google, "field 'btnLoginGoogle'");
        target.btnLoginMicrosoft = Utils.findRequiredView(source, R.id.btn_login_microsoft, "field 'btnLoginMicrosoft'");
        target.llSocialRegisters = Utils.findRequiredViewAsType(source, R.id.ll_social_registers, "field 'llSocialRegisters'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        RegisterCloudDlgFragment target = this.target;
        // Because the first unbind clears target, a second call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnLoginGoogle = null;
        target.btnLoginMicrosoft = null;
        target.llSocialRegisters = null;
    }
}
