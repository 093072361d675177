/*
 * Drives the login screen through login, which fills the account and password fields and taps the
 * login button. The first test checks the empty-field and wrong-password toasts. It then logs in
 * correctly and checks that the main activity is started and that the team, the account list and a
 * valid token are saved, with the certificate loading afterwards. The second test starts the
 * screen with a "path" list extra and checks that the team chooser receives it unchanged.
 */
package net.dorrovel.ddl.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import net.dorrovel.ddl.android.LoginActivity;
import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 3: account and password login. */
public class LoginTest extends ServerTest {

	private void login(LoginActivity screen, String account, String password) {
		((EditText) screen.findViewById(R.id.login_account)).setText(account);
		((EditText) screen.findViewById(R.id.login_pass)).setText(password);
		screen.findViewById(R.id.login).performClick();
	}

	@Test
	public void passwordLoginChecksTheFieldsThenOpensMainTabs() throws Exception {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(screen, "", "alice123");
		// Empty fields are refused at once, so the toast is read without waiting.
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		login(screen, "alice", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		login(screen, "alice", "wrong");
		// A wrong password is only known from the server's answer, hence waitFor; no token is
		// stored.
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(app().getToken());

		login(screen, "alice", "alice123");
		assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertEquals("physics", app().getTeamCode());
		// readLoginUser lists the accounts that have signed in, here only alice.
		assertEquals(Arrays.asList("alice"), app().readLoginUser());
		assertTrue(AppClient.VerifyToken());
		// The certificate arrives after the main screen has been started, so it is awaited.
		waitFor(() -> AppContext.certificateEncrypt != null);
	}

	@Test
	public void loginWithSharedPathsOpensTheTeamChooser() throws Exception {
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList("/sdcard/a.png", "/sdcard/b.png"));
		Intent intent = new Intent(AppContext.getInstance(), LoginActivity.class).putStringArrayListExtra("path", paths);
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		login(screen, "bob", "bob123");
		Intent next = nextStarted(screen);
		assertEquals(SwitchTeamActivity.class.getName(), next.getComponent().getClassName());
		// The same paths reach the team chooser, and bob's account is saved.
		assertEquals(paths, next.getStringArrayListExtra("path"));
		assertEquals("bob", app().getAccount());
	}
}
