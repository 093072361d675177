package net.dorrovel.ddl.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ServerTest {

	@Test
	public void splashWithoutTokenOpensSignIn() throws Exception {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals(SignInActivity.class.getName(), nextStarted(logo).getComponent().getClassName());
	}

	@Test
	public void splashWithAcceptedTokenOpensMainTabs() throws Exception {
		signIn("alice", "alice123");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), nextStarted(logo).getComponent().getClassName());
	}
}
