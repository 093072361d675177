/*
 * Tests switching servers from the More tab. The server dialog lists the current server first;
 * choosing the wiki signs in again there, moves every URL to the wiki's /dct/ root and restarts
 * the main screen. A sign-in through the web view stores no password, so the same switch fails and
 * leaves both the old server and More in place. postSignIn posts the web form itself to get the
 * redirect the web view would be handed.
 */
package net.dorrovel.ddl.android.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.OAuthActivity;
import net.dorrovel.ddl.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServerSwitchTest extends MoreBase {

	/** Opens More's server list (the current server first) and taps the other one, the wiki; returns More. */
	Activity switchToWiki() throws Exception {
		Activity more = more();
		more.findViewById(R.id.more_server).performClick();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dia_lv);
		assertEquals("科研在线", ((java.util.Map<?, ?>) lv.getAdapter().getItem(0)).get("name"));
		assertEquals("Example Wiki", ((java.util.Map<?, ?>) lv.getAdapter().getItem(1)).get("name"));
		// Clicks adapter position 1 with id 1, the second entry, as the dialog's item listener
		// receives it.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		return more;
	}

	@Test
	public void switchingServerSignsInAgainThereAndRestartsTheTabs() throws Exception {
		signIn("alice", "alice123");
		Activity more = switchToWiki();
		waitFor(() -> "切换服务器成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("wiki", app().getServer().getFlag());
		// Under the old server the root is base + "/" (see the failing switch); the wiki's root
		// adds /dct/.
		assertEquals(server.base() + "/dct/", app().getUrlManager().URL_ROOT);
		// the sign-in and the token refresh go to the wiki too
		assertEquals(server.base() + "/dct/oauth/umt/access_token", app().getUrlManager().URL_LOGIN);
		assertEquals(server.base() + "/dct/system/clientcode", app().getUrlManager().URL_REFRESH_TOKEN);
		assertEquals(MainActivity.class.getName(), nextStarted(more).getComponent().getClassName());
		assertTrue(more.isFinishing());
		// the team comes anew from the wiki server
		assertEquals("physics", app().getTeam().getName());
	}

	@Test
	public void switchFailsWithoutAStoredPasswordAndKeepsTheOldServer() throws Exception {
		// a web sign-in (OAuthActivity) stores no password for the re-login
		Intent intent = new Intent(app(), OAuthActivity.class).putExtra("url", server.base() + "/system/login/embed");
		OAuthActivity oauth = start(OAuthActivity.class, intent);
		WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, postSignIn("alice", "alice123"));
		// The team loads only after the web sign-in has gone through, so the switch starts from a
		// signed-in app.
		waitFor(() -> app().getTeam() != null);

		Activity more = switchToWiki();
		waitFor(() -> "切换服务器失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("ddl", app().getServer().getFlag());
		assertEquals(server.base() + "/", app().getUrlManager().URL_ROOT);
		assertFalse(more.isFinishing());
	}

	/** What the web view does with the sign-in form: the server's hand-back address. */
	String postSignIn(String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/system/login/embed").openConnection();
		// Redirects are not followed, so the 302 and its Location header stay readable instead of
		// being fetched.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("userName=" + user + "&password=" + password).getBytes("UTF-8"));
		}
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}
}
