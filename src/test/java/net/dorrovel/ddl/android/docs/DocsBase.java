package net.dorrovel.ddl.android.docs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.adapter.GroupListAdapter;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.slidingmenu.FragmentChangeActivity;
import net.dorrovel.ddl.android.ui.page.PageFragment;

import org.junit.Before;
import org.robolectric.Robolectric;

/** Helpers of the docs area: the Documents tab as MainActivity opens it, rows, taps, a file viewer. */
abstract class DocsBase extends ServerTest {
	protected FragmentChangeActivity docs;

	/** The device's part: a mounted SD card with room on it (opened files are cached there). */
	@Before
	public void mountStorage() {
		sdCard();
	}

	/** Signs alice in, opens the main tabs (the first is the Documents screen) and waits for its list. */
	protected PageFragment openDocuments() throws Exception {
		signIn("alice", "alice123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		docs = (FragmentChangeActivity) main.getLocalActivityManager().getCurrentActivity();
		final PageFragment list = (PageFragment) content();
		waitFor(() -> !list.data.isEmpty());
		return list;
	}

	protected Fragment content() {
		return docs.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected static List<String> titles(List<?> rows) {
		List<String> out = new ArrayList<String>();
		for (Object o : rows) {
			out.add(o instanceof Document ? ((Document) o).getTitle() : o instanceof Tag ? ((Tag) o).getTitle() : String.valueOf(o));
		}
		return out;
	}

	/** Taps the row with that title; rows sit under the pull-to-refresh header, one position down. */
	protected static void tap(ListView lv, List<?> rows, String title) {
		int pos = titles(rows).indexOf(title) + 1;
		if (pos == 0) {
			throw new AssertionError(title + " not in " + titles(rows));
		}
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
	}

	/** The rows a list shows (its GroupListAdapter, under the header). */
	protected static List<Object> rows(ListView lv) {
		GroupListAdapter adapter = (GroupListAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<Object> out = new ArrayList<Object>();
		for (int i = 1; i <= adapter.getCount(); i++) {
			out.add(adapter.getItem(i));
		}
		return out;
	}

	protected static ListView listOf(Fragment f) {
		return (ListView) f.getView().findViewById(R.id.doc_lv);
	}

	/** The host's part: a viewer app for the MIME types of .pdf, .txt and .png files. */
	protected void installViewer() {
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("application/pdf");
			filter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** What a browser would fetch: the body of a URL on the replacement server. */
	protected static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
