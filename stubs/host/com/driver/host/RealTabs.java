/*
 * Host part: Robolectric's own shadows of TabActivity, TabHost and TabSpec replace the framework's
 * tabs with fakes (getTabHost() then isn't the layout's TabHost). These empty shadows, named in
 * robolectric.properties, let the framework's real tab code run, as on a phone.
 */
package com.driver.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public class RealTabs {
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
