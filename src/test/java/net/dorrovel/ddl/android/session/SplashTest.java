/*
 * Checks where LogoActivity sends the user: to sign-in when the stored access token is refused,
 * and, offline, to the main tabs only if a token was stored by an earlier sign-in.
 */
package net.dorrovel.ddl.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.dorrovel.ddl.android.LogoActivity;
import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1 (see also StartTest): a refused token, and the splash offline. */
public class SplashTest extends ServerTest {

	@Test
	public void splashWithRefusedTokenOpensSignIn() throws Exception {
		signIn("alice", "alice123");
		// Expiring alice's access tokens on the server makes the token saved by signIn invalid, so
		// the splash must route to SignInActivity.
		server.expireAccessTokens("alice");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals(SignInActivity.class.getName(), nextStarted(logo).getComponent().getClassName());
	}

	@Test
	public void splashOfflineOpensMainTabsOnlyWithAToken() throws Exception {
		network(false, false);
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// Sleeping just over two seconds and then idling runs any delayed splash callbacks; with
		// no token saved, nothing has been started even then.
		Thread.sleep(2100);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(logo).getNextStartedActivity());

		// The network is switched on only long enough to sign in and store a token, then off again
		// for the second splash.
		network(true, true);
		signIn("alice", "alice123");
		network(false, false);
		logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// The started activity is read straight after setup, with no wait, and must be
		// MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
	}
}
