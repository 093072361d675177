package net.dorrovel.ddl.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.entity.Server;
import net.dorrovel.ddl.android.entity.UserEntity;
import net.dorrovel.ddl.android.utils.AuthManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: xAuth access token for an account and password. */
public class XAuthTest extends ServerTest {

	@Test
	public void xAuthTradesThePasswordForAnAccessToken() {
		AuthManager auth = new AuthManager(Server.getDDLServer());
		assertNull(auth.requestAccessToken("alice", "wrong"));
		UserEntity user = auth.requestAccessToken("alice", "alice123");
		assertEquals("张三", user.getName());
		assertEquals("alice", user.getAccount());
		// the token is the server's (UserEntity has no getter for it): the app's own calls succeed with it
		app().setToken(ReflectionHelpers.<String> getField(user, "token"));
		assertEquals(2, app().loadTeams().size());
	}
}
