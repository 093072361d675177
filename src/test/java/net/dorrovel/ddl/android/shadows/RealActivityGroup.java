package net.dorrovel.ddl.android.shadows;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Replaces ShadowActivityGroup, whose getCurrentActivity() returns a field set by tests. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {}
