/*
 * Checks where the splash screen leads with and without a signed-in session, using the
 * server-backed base class.
 */
package net.dorrovel.ddl.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.dorrovel.ddl.android.app.AppContext;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ServerTest {

	@Test
	public void splashWithoutTokenOpensSignIn() throws Exception {
		long start = System.currentTimeMillis();
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals(SignInActivity.class.getName(), nextStarted(logo).getComponent().getClassName());
		// Timed from before the activity is built, this holds only if sign-in opens no sooner than
		// 2000 ms.
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}

	@Test
	public void splashWithAcceptedTokenOpensMainTabs() throws Exception {
		signIn("alice", "alice123");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), nextStarted(logo).getComponent().getClassName());
		// The certificate arrives after MainActivity has started, so the test waits for it before
		// checking the encrypted form.
		waitFor(() -> AppContext.getCertificate() != null);
		assertNotNull(AppContext.certificateEncrypt);
	}
}
