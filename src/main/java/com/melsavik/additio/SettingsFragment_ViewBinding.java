/*
 * Fills SettingsFragment's container, settings list and title fields from the layout when
 * constructed, and nulls them all in unbind().
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;
import butterknife.Unbinder;
import butterknife.internal.Utils;
import com.melsavik.custom.TypefaceTextView;

/**
 * Binds the annotated views of SettingsFragment from the inflated layout. Each lookup throws if the view
 * is missing or has another type.
 */
public class SettingsFragment_ViewBinding implements Unbinder {
  private SettingsFragment target;

  /**
   * Called with the fragment's inflated root. All three lookups run here, so the fields are set
   * before the constructor returns or it throws.
   */
  public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
    this.target = target;

    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'fragmentContainer'", RelativeLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.rv_settings_list, "field 'listView'", RecyclerView.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    // The target is kept only until unbind(); a second call finds it null and throws instead of
    // clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fragmentContainer = null;
    target.listView = null;
    target.txtTitle = null;
  }
}
