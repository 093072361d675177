/*
 * Builds MainActivity after the server has expired alice's access token and checks both outcomes.
 * When the refresh token is still accepted, a new access token is fetched and the unread-notice
 * call succeeds. When the refresh token is also revoked, the session ends: SignInActivity is
 * started, the main screen finishes and PushService is stopped.
 */
package net.dorrovel.ddl.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.SignInActivity;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.service.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 5: the main screen's calls with an expired access token. */
public class TokenRefreshTest extends ServerTest {

	@Test
	public void expiredAccessTokenIsRefreshedAndTheCallRetried() throws Exception {
		signIn("alice", "alice123");
		String old = app().getToken();
		server.expireAccessTokens("alice");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final TextView badge = (TextView) main.findViewById(R.id.notice_number);
		// The badge becomes visible only after the notice call returns, which here requires a
		// refresh first.
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// The count shown must match what MainShellTest computes for alice in team physics, which
		// proves the call was retried after the refresh.
		assertEquals(String.valueOf(MainShellTest.unreadNotices("alice", "physics")), badge.getText().toString());
		// A changed token shows the refresh actually replaced the stored access token.
		assertNotEquals(old, app().getToken());
		assertTrue(AppClient.VerifyToken());
	}

	@Test
	public void refusedRefreshTokenEndsTheSessionAndOpensSignIn() throws Exception {
		signIn("alice", "alice123");
		server.expireAccessTokens("alice");
		server.revokeRefreshTokens("alice");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = nextStartedByApp();
		assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
		// The flag is tested bit by bit because the intent may carry other flags too.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		waitFor(() -> ((Activity) main).isFinishing());
		// Ending the session also stops PushService on the application context.
		assertEquals(PushService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}
}
