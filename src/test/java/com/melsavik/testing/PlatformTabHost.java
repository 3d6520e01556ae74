package com.melsavik.testing;

import android.view.View;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost, except that getCurrentView() answers null while no tab exists, as the
 * platform's TabHost does (the default shadow throws there).
 */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowTabHost {

	@Implementation
	@Override
	protected View getCurrentView() {
		return getCurrentTab() < 0 ? null : super.getCurrentView();
	}
}
