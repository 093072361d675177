package net.dorrovel.ddl.android.docs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.page.PageContentFragment;
import net.dorrovel.ddl.android.ui.page.PageDetailActivity;
import net.dorrovel.ddl.android.ui.page.PageFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 15: a page read in the detail screen's WebView. Robolectric's WebView loads nothing, so the
 * test plays the browser: it fetches what the WebView was asked to load and calls the callbacks a
 * browser calls (link taps, the title of a loaded page, a load error).
 */
public class PageContentTest extends DocsBase {
	private PageDetailActivity detail;
	private ActivityController<PageDetailActivity> shown;
	private Intent opened;
	private PageContentFragment content;
	private WebView web;
	private WebViewClient browser;

	private void openIntro() throws Exception {
		PageFragment list = openDocuments();
		tap(listOf(list), list.data, "课题组简介");
		opened = nextStarted(docs);
		shown = Robolectric.buildActivity(PageDetailActivity.class, opened).setup();
		detail = shown.get();
		content = (PageContentFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
		web = (WebView) ((ViewGroup) content.getView()).getChildAt(0); // in support-v4's frame of a retained fragment
		browser = shadowOf(web).getWebViewClient();
	}

	private static List<String> links(String html) {
		List<String> out = new ArrayList<String>();
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		while (m.find()) {
			out.add(m.group(1));
		}
		return out;
	}

	private static String title(String html) {
		Matcher m = Pattern.compile("<title>(.*)</title>").matcher(html);
		m.find();
		return m.group(1);
	}

	/** The hidden WebView the fragment reads a linked file's title with. */
	private WebView hidden() throws Exception {
		Field f = PageContentFragment.class.getDeclaredField("mTempWebView");
		f.setAccessible(true);
		return (WebView) f.get(content);
	}

	@Test
	public void thePageLoadsWithItsTokenAndItsLinksOpenAPageAFileAndTheMailChooser() throws Exception {
		openIntro();
		String rid = server.findByTitle("physics", "课题组简介").rid;
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(app().formatUrl(rid, "DPage"), url);
		assertTrue(url.contains("access_token=" + app().getToken()));
		String html = fetch(url);
		assertTrue(html.contains("<h1>课题组简介</h1>"));
		List<String> links = links(html);
		assertEquals(3, links.size());

		// a page of the team: loaded in place, with the token
		assertTrue(browser.shouldOverrideUrlLoading(web, links.get(0)));
		String plan = server.findByTitle("physics", "2013年工作计划").rid;
		assertEquals(app().formatUrl(plan, "page", "physics"), shadowOf(web).getLastLoadedUrl());
		assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("完成样品制备"));

		// a file of the team: its title is read in a hidden WebView, then the file opens
		installViewer();
		assertTrue(browser.shouldOverrideUrlLoading(web, links.get(1)));
		WebView hidden = hidden();
		assertEquals(links.get(1), shadowOf(hidden).getLastLoadedUrl());
		shadowOf(hidden).getWebChromeClient().onReceivedTitle(hidden, title(fetch(links.get(1))));
		Intent view = nextStartedByApp();
		assertEquals("report.pdf", new File(view.getData().getPath()).getName());
		assertArrayEquals(server.findByTitle("physics", "report.pdf").bytes,
				Files.readAllBytes(new File(view.getData().getPath()).toPath()));

		// mailto: the mail apps to choose from
		assertEquals("mailto:alice@example.org", links.get(2));
		assertTrue(browser.shouldOverrideUrlLoading(web, links.get(2)));
		Intent chooser = nextStarted(detail);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "alice@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// a load error shows the app's error page
		browser.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url);
		assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
		app().getAssets().open("error.html").close();
	}

	@Test
	public void theScreenRebuiltAfterTheProcessWasKilledShowsTheSamePage() throws Exception {
		openIntro();
		Bundle saved = new Bundle();
		shown.saveInstanceState(saved);
		PageDetailActivity again = Robolectric.buildActivity(PageDetailActivity.class, opened).setup(saved).get();
		content = (PageContentFragment) again.getSupportFragmentManager().findFragmentById(R.id.container);
		web = (WebView) ((ViewGroup) content.getView()).getChildAt(0);
		assertEquals(app().formatUrl(server.findByTitle("physics", "课题组简介").rid, "DPage"), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void teamSwitchLinksAreSwallowedAndOutsideLinksAreLeftToTheWebView() throws Exception {
		openIntro();
		String loaded = shadowOf(web).getLastLoadedUrl();
		assertTrue(browser.shouldOverrideUrlLoading(web, app().getUrlManager().URL_ROOT + "system/switch?team=chem"));
		assertEquals(loaded, shadowOf(web).getLastLoadedUrl());
		assertFalse(browser.shouldOverrideUrlLoading(web, "http://example.org/elsewhere"));
	}
}
