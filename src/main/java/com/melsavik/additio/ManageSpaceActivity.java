/*
 * Finishes as soon as it is created, so it never shows a screen.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.os.Bundle;

public class ManageSpaceActivity extends Activity {
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
