/*
 * Drives the sign-in screen end to end under Robolectric against the test server inherited from
 * ServerTest. The first test checks the guide pager's background blending and the image on each
 * page. The second checks which URL the sign-in and register buttons send to OAuthActivity, and
 * the network-settings dialog shown when offline. The third acts as the browser: it posts the
 * login form itself, feeds the redirect back to the OAuthActivity's WebViewClient, and checks that
 * tokens and account end up in the app.
 */
package net.dorrovel.ddl.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ArgbEvaluator;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.OAuthActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.SignInActivity;
import net.dorrovel.ddl.android.app.AppContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the guide pages, and web sign-in / register through OAuthActivity. */
public class SignInTest extends ServerTest {

	/**
	 * Each call builds a new SignInActivity through its whole start-up lifecycle, so no test sees
	 * a screen another test has dragged or clicked.
	 */
	private SignInActivity signInScreen() {
		return Robolectric.buildActivity(SignInActivity.class).setup().get();
	}

	@Test
	public void guidePagesShowPinnedImagesAndFollowTheIndicator() {
		SignInActivity screen = signInScreen();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.signin_pager);
		// dragging half a page: the indicator hands the scroll to the screen, which blends the colours
		int[] colors = screen.getResources().getIntArray(R.array.signin_colors);
		pager.beginFakeDrag();
		// A negative drag of half the pager width moves half a page toward page 1, a scroll
		// fraction of 0.5. The expected background is therefore ArgbEvaluator at 0.5 between
		// colors[0] and colors[1], the midpoint of the first two configured colours.
		pager.fakeDragBy(-pager.getWidth() / 2f);
		int background = ((ColorDrawable) screen.findViewById(R.id.signin_lay).getBackground()).getColor();
		assertEquals(new ArgbEvaluator().evaluate(0.5f, colors[0], colors[1]), background);
		pager.endFakeDrag();

		assertEquals(4, pager.getAdapter().getCount());
		Set<Integer> images = new HashSet<Integer>();
		for (int i = 0; i < 4; i++) {
			pager.setCurrentItem(i);
			// Idling the main looper lets the pager lay out and attach the page just selected
			// before its children are read.
			shadowOf(Looper.getMainLooper()).idle();
			// The pager's children can include neighbouring pages as well as the current one, so
			// images repeat across iterations; the set keeps each resource id once, and four pages
			// must give exactly the four guide drawables.
			for (int c = 0; c < pager.getChildCount(); c++) {
				images.add(shadowOf(((ImageView) pager.getChildAt(c)).getDrawable()).getCreatedFromResId());
			}
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3,
				R.drawable.guide_4)), images);
	}

	@Test
	public void signInAndRegisterOpenTheServerPagesOrOfferNetworkSettings() throws Exception {
		SignInActivity screen = signInScreen();
		screen.findViewById(R.id.signin_btn).performClick();
		Intent signIn = shadowOf(screen).getNextStartedActivity();
		assertEquals(OAuthActivity.class.getName(), signIn.getComponent().getClassName());
		// The intent carries the page to load as the "url" extra, built on server.base();
		// OAuthActivity reads this extra in the third test.
		assertEquals(server.base() + "/system/login/embed?theme=embed_mobile", signIn.getStringExtra("url"));
		screen.findViewById(R.id.register).performClick();
		assertEquals(server.base() + "/system/regist", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));

		// With the network switched off through the inherited helper, the same button opens a
		// dialog titled login_no_net instead of starting OAuthActivity.
		network(false, false);
		screen.findViewById(R.id.signin_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.login_no_net), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's action is posted to the main looper, so it must be idled before
		// the wireless-settings intent can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void webSignInEndsOnMainTabsWithTheTokensStored() throws Exception {
		SignInActivity screen = signInScreen();
		screen.findViewById(R.id.signin_btn).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// OAuthActivity is built from the exact intent the sign-in button started, so it loads the
		// same "url" extra.
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, intent).setup().get();
		// The WebView is taken as the first child of the content view, which assumes the activity
		// sets it as its only content.
		WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());

		// the browser's part: a wrong password gets the form again, the right one the redirect
		assertEquals(null, postForm(intent.getStringExtra("url"), "userName=alice&password=wrong"));
		// With the right password the server answers 302, and postForm returns the Location
		// header. That redirect is then handed to shouldOverrideUrlLoading as if the WebView were
		// following it, and true means the client handled it itself.
		String location = postForm(intent.getStringExtra("url"), "userName=alice&password=alice123");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));

		assertEquals(MainActivity.class.getName(), nextStarted(oauth).getComponent().getClassName());
		// The tokens the app stores must equal the accessToken and refreshToken query parameters
		// of that redirect URL.
		Uri redirect = Uri.parse(location);
		assertEquals(redirect.getQueryParameter("accessToken"), app().getToken());
		assertEquals(redirect.getQueryParameter("refreshToken"), app().getRefreshToken());
		assertEquals("alice", app().getAccount());
		assertEquals("physics", app().getTeamCode());
		assertTrue(oauth.isFinishing());
		// certificateEncrypt is set after sign-in completes, so the test waits for it before
		// ending.
		waitFor(() -> AppContext.certificateEncrypt != null);
	}

	/** Posts the sign-in form as the browser would; returns the redirect's Location, or null. */
	private static String postForm(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302 and its Location header stay visible to the
		// caller instead of the next page loading.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes(StandardCharsets.UTF_8));
		out.close();
		int code = c.getResponseCode();
		// The header is read before disconnect(), which ends the connection.
		String location = c.getHeaderField("Location");
		c.disconnect();
		assertNotEquals(500, code);
		// Only a 302 counts as success. A 200 that shows the form again, as for a wrong password,
		// returns null, while a 500 fails the assertion above.
		return code == 302 ? location : null;
	}
}
