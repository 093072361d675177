package net.dorrovel.ddl.android.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's recording ShadowTabHost, so the real TabHost starts the tab activities. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {}
