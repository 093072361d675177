package net.dorrovel.ddl.android.notices;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.adapter.UpdateAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the notices area: the main tabs, the Updates and Notices lists, their rows, a file viewer. */
abstract class NoticesBase extends ServerTest {
	protected MainActivity main;

	protected MainActivity openMain(Intent intent) {
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		return main;
	}

	/** Clicks the tab's radio button; returns the screen it shows. */
	protected Activity tab(int radio) {
		main.findViewById(radio).performClick();
		idle();
		return main.getCurrentActivity();
	}

	/** The list of a tab screen (Updates: doc_lv; Notices: notice_lv) once it has rows. */
	protected ListView list(Activity screen, int id) throws Exception {
		final ListView lv = (ListView) screen.findViewById(id);
		waitFor(() -> rows(lv).getCount() > 0);
		return lv;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static UpdateAdapter rows(ListView lv) {
		return (UpdateAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	protected static List<String> titles(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(lv).getCount(); i++) {
			out.add(rows(lv).getItem(i).getDocument().getTitle());
		}
		return out;
	}

	/** The laid-out row view at adapter index i (the list scrolls to it; the pull header is row 0). */
	protected static View row(ListView lv, int i) {
		lv.setSelection(i + 1);
		idle();
		return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
	}

	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the row at adapter index i as a user does. */
	protected static void tap(ListView lv, int i) {
		lv.performItemClick(row(lv, i), i + 1, 0);
		idle();
	}

	protected static void tap(ListView lv, String title) {
		tap(lv, titles(lv).indexOf(title));
	}

	/** Taps the row's options box; returns the popup it opened. */
	protected static Dialog options(ListView lv, String title) {
		row(lv, titles(lv).indexOf(title)).findViewById(R.id.options_icon).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** A finger pulling the list down from its top, far enough to release into a refresh. */
	/** Waits until a refresh of the list has ended (the pull header's progress is hidden again). */
	protected void refreshed(final ListView lv) throws Exception {
		waitFor(() -> lv.findViewById(R.id.refresh_progress).getVisibility() == View.GONE);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** bob recommends the file to alice (member 101); alice is signed in again. */
	protected void bobRecommends(String title) {
		signIn("bob", "bob123");
		assertTrue(app().share(new ArrayList<String>(Arrays.asList("101")), "请看数据", server.findByTitle("physics", title).rid, "DFile"));
		signIn("alice", "alice123");
	}

	/** The host's part: free space on the storage and a viewer app for PDF files. */
	protected void installViewer() throws Exception {
		sdCard();
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** The text of the file the next viewer intent opens. */
	protected String viewed() throws Exception {
		Intent view = nextStartedByApp();
		return new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8");
	}
}
