package net.dorrovel.ddl.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends ServerTest {

	@Test
	public void splashWithoutTokenOpensSignIn() throws Exception {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		final ShadowActivity shadow = shadowOf(logo);
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
		assertEquals(SignInActivity.class.getName(), next[0].getComponent().getClassName());
	}
}
