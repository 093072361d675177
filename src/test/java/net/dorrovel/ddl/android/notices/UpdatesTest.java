/*
 * Exercises the Updates tab of the main screen: the feed grouped by day, loading older days on
 * scroll, refresh, and offline loading from the cache. It also checks what a tap opens for each
 * kind of row, the row options, and the operation-history screen. Each test signs in, opens the
 * tab through openUpdates, and reads rows through the feed's UpdateAdapter, using waitFor wherever
 * loading runs in the background. A folder tap opens a PageFolderFragment inside the tab's
 * container, so the helpers content, folderRows and back work on that activity's fragment manager
 * after idling.
 */
package net.dorrovel.ddl.android.notices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.UpdateAdapter;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.gallery.GalleryActivity;
import net.dorrovel.ddl.android.ui.page.PageDetailActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderFragment;
import net.dorrovel.ddl.android.ui.update.UpdateFragment;
import net.dorrovel.ddl.android.ui.update.UpdateOperDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 36 (the Updates tab) and 37 (a row's operation history). */
public class UpdatesTest extends NoticesBase {

	/**
	 * Opens the main activity and returns the feed list of the first radio tab; the tests then
	 * take main.getCurrentActivity() as that tab's activity.
	 */
	private ListView openUpdates() throws Exception {
		openMain(new Intent(app(), MainActivity.class));
		return list(tab(R.id.radio_button1), R.id.doc_lv);
	}

	@Test
	public void feedGroupsByDayLoadsOlderDaysOnScrollAndRefreshes() throws Exception {
		signIn("alice", "alice123");
		String minutes = server.findByTitle("physics", "组会纪要.txt").rid;
		// A hundred renames of one file all happen today, so the feed must merge them into a
		// single row, and the first page holds only today.
		for (int i = 0; i < 100; i++) {
			app().rename(minutes, "纪要" + i + ".txt");
		}
		final ListView lv = openUpdates();
		final UpdateAdapter rows = rows(lv);
		// the first page ends with a whole day: today's, with the 100 renames in one row
		String today = rows.getItem(0).getDate();
		// Every row of the first page carries today's date: the page ends on a whole day, not
		// partway through one.
		int first = rows.getCount();
		for (int i = 0; i < first; i++) {
			assertEquals(today, rows.getItem(i).getDate());
		}
		int renamed = titles(lv).indexOf("纪要99.txt");
		// getEventSize counts the events merged into the row, here 100; the row shows the latest
		// title and a visible item_more link.
		assertEquals(100, rows.getItem(renamed).getEventSize());
		View row = row(lv, renamed);
		assertEquals("纪要99.txt", text(row, R.id.item_title));
		assertEquals("张三  重命名了文件", text(row, R.id.item_oper));
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_more).getVisibility());

		// scrolling to the end asks for the days before the last row's day
		scrollToEnd(lv);
		// The new rows are compared to today and to the row above them, as date strings: each is
		// older than today, and dates never increase down the list.
		waitFor(() -> rows.getCount() > first);
		for (int i = first; i < rows.getCount(); i++) {
			assertTrue(rows.getItem(i).getDate().compareTo(today) < 0);
			assertTrue(rows.getItem(i).getDate().compareTo(rows.getItem(i - 1).getDate()) <= 0);
		}
		assertEquals("实验数据", titles(lv).get(rows.getCount() - 1));
		// A row titled 纪要99.txt also turns up among the older days.
		assertTrue(titles(lv).subList(first, rows.getCount()).contains("纪要99.txt"));

		// the refresh button: the first page again, with what happened since
		app().createFolder("0", "新文件夹");
		// The folder was created after the first load, so it appears only after the refresh
		// button, as the new top row; the count grows by exactly one because refresh reloads only
		// the first page.
		content(main.getCurrentActivity()).getView().findViewById(R.id.title_right).performClick();
		waitFor(() -> "新文件夹".equals(titles(lv).get(0)));
		assertEquals(first + 1, rows.getCount());
	}

	@Test
	public void offlineTheFeedComesFromTheCacheOfThatPage() throws Exception {
		signIn("alice", "alice123");
		final ListView lv = openUpdates();
		final int count = rows(lv).getCount();
		app().createFolder("0", "新文件夹");
		// Offline, a pull shows the progress view, then the cached first page: the same count,
		// without the folder created after that page was cached.
		network(false, false);
		pull(lv);
		assertEquals(View.VISIBLE, lv.findViewById(R.id.refresh_progress).getVisibility());
		refreshed(lv);
		assertEquals(count, rows(lv).getCount());
		assertFalse(titles(lv).contains("新文件夹"));
		// no cache for the older days: the list stays as it is
		scrollToEnd(lv);
		waitFor(() -> Integer.valueOf(0x09).equals(lv.getTag()));
		assertEquals(count, rows(lv).getCount());
	}

	@Test
	public void tapsOpenAFileAPictureAPageAFolderInTheTabAndRefuseADeletedItem() throws Exception {
		installViewer();
		signIn("alice", "alice123");
		// The picture is deleted on the server before the feed loads, so its row arrives already
		// marked as deleted.
		app().delePage(null, server.findByTitle("physics", "waveform.png").rid, "DFile");
		ListView lv = openUpdates();
		Activity updates = main.getCurrentActivity();

		tap(lv, "report.pdf");
		// The viewer must receive the same text as the bytes stored on the server, decoded as
		// UTF-8.
		assertEquals(new String(server.findByTitle("physics", "report.pdf").bytes, "UTF-8"), viewed());

		tap(lv, "lab-photo.png");
		// A picture row starts GalleryActivity from the application, with 5 in its flag extra; a
		// page row is started from the tab's activity instead.
		Intent gallery = nextStartedByApp();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(5, gallery.getIntExtra("flag", 0));

		tap(lv, "课题组简介");
		Intent page = nextStarted(updates);
		assertEquals(PageDetailActivity.class.getName(), page.getComponent().getClassName());

		// the deleted file: its row has no options and a tap only says so
		int waveform = titles(lv).indexOf("waveform.png");
		assertTrue(rows(lv).getItem(waveform).isDele());
		assertEquals(View.INVISIBLE, row(lv, waveform).findViewById(R.id.options_icon).getVisibility());
		tap(lv, waveform);
		assertEquals("该文件已被删除，不能查看", toast());
		// After the refusal no activity may have started.
		assertNull(shadowOf(app()).getNextStartedActivity());

		// a folder opens inside the tab; Back goes up a level, then back to the feed
		tap(lv, "实验数据");
		waitFor(() -> folderRows(updates).size() == 2);
		assertEquals(Arrays.asList("原始数据", "report.pdf"), folderRows(updates));
		ListView folder = (ListView) content(updates).getView().findViewById(R.id.folder_lv);
		// The click at position 1 opens 原始数据, whose only row is run-001.txt.
		folder.performItemClick(folder.getAdapter().getView(1, null, folder), 1, 0);
		waitFor(() -> folderRows(updates).equals(Arrays.asList("run-001.txt")));
		// The first Back returns to the folder's top level; the second leaves the folder view, and
		// the container holds the UpdateFragment feed again.
		back(updates);
		waitFor(() -> folderRows(updates).size() == 2);
		back(updates);
		assertTrue(content(updates) instanceof UpdateFragment);
		// Back on the feed: the default handling, not the folder view that was left
		back(updates);
	}

	/**
	 * Idles, then returns the fragment currently in the tab's container; callers use its type to
	 * tell the feed apart from a folder view.
	 */
	private static Fragment content(Activity updates) {
		idle();
		return ((FragmentActivity) updates).getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Returns the titles of the Document items in the folder view's list, read through the header
	 * wrapper's inner adapter and skipping items that are not Documents; while the feed is showing
	 * it returns an empty list, which the waitFor conditions rely on.
	 */
	private static List<String> folderRows(Activity updates) {
		List<String> out = new ArrayList<String>();
		Fragment f = content(updates);
		if (f instanceof PageFolderFragment) {
			ListView lv = (ListView) f.getView().findViewById(R.id.folder_lv);
			ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
			for (int i = 1; i <= a.getCount(); i++) {
				Object o = a.getItem(i);
				if (o instanceof Document) {
					out.add(((Document) o).getTitle());
				}
			}
		}
		return out;
	}

	/**
	 * Sends a full Back press, down then up, because Activity's default Back handling acts on the
	 * up event; idle then lets the fragment change run.
	 */
	private static void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void rowOptionsRenameTheRowAndDeleteMarksItGone() throws Exception {
		signIn("alice", "alice123");
		final ListView lv = openUpdates();
		String rid = server.findByTitle("physics", "组会纪要.txt").rid;
		Dialog popup = options(lv, "组会纪要.txt");
		popup.findViewById(R.id.options_more).performClick();
		idle();
		ListView more = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dia_lv);
		// Index 3 of the "more" list opens the rename dialog.
		more.performItemClick(more.getAdapter().getView(3, null, more), 3, 3);
		idle();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.et_filepath)).setText(" ");
		// A name of a single space counts as empty: the toast appears, and the same dialog is used
		// again for the second try.
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("文件名称不能为空", toast());
		((EditText) rename.findViewById(R.id.et_filepath)).setText("第一次组会");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "重命名成功".equals(toast()));
		// The typed name gets the old .txt extension back, both on the server and in the row's
		// title.
		assertEquals("第一次组会.txt", server.resource(rid).title);
		int i = titles(lv).indexOf("第一次组会.txt");
		assertEquals("第一次组会.txt", text(row(lv, i), R.id.item_title));

		String photo = server.findByTitle("physics", "lab-photo.png").rid;
		options(lv, "lab-photo.png").findViewById(R.id.options_dele).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Delete marks the row as deleted instead of removing it; like the other deleted row, it
		// then hides its options icon.
		waitFor(() -> rows(lv).getItem(titles(lv).indexOf("lab-photo.png")).isDele());
		assertTrue(server.resource(photo).deleted);
		assertEquals(View.INVISIBLE, row(lv, titles(lv).indexOf("lab-photo.png")).findViewById(R.id.options_icon).getVisibility());
	}

	@Test
	public void operationsLinkOfARowWithMoreThanTwoEventsListsThemAll() throws Exception {
		signIn("alice", "alice123");
		String minutes = server.findByTitle("physics", "组会纪要.txt").rid;
		String report = server.findByTitle("physics", "report.pdf").rid;
		// Three renames of one file and two of another: only a row with more than two events shows
		// the "renamed N times" link.
		for (int i = 1; i <= 3; i++) {
			app().rename(minutes, "纪要" + i + ".txt");
		}
		app().rename(report, "报告.pdf");
		app().rename(report, "report.pdf");
		ListView lv = openUpdates();
		View two = row(lv, titles(lv).indexOf("report.pdf"));
		// With two events, the link stays gone and item1_lay is visible.
		assertEquals(View.GONE, two.findViewById(R.id.item_more).getVisibility());
		assertEquals(View.VISIBLE, two.findViewById(R.id.item1_lay).getVisibility());

		View three = row(lv, titles(lv).indexOf("纪要3.txt"));
		assertEquals("重命名了3次   ", text(three, R.id.item_more));
		three.findViewById(R.id.item_more).performClick();
		Intent intent = nextStartedByApp();
		UpdateOperDetailActivity detail = Robolectric.buildActivity(UpdateOperDetailActivity.class, intent).setup().get();
		assertEquals("纪要3.txt", ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
		ListView events = (ListView) detail.findViewById(R.id.doc_lv);
		// The history list has one row per event plus one more at position 0, so the first event
		// is read at position 1.
		assertEquals(3 + 1, events.getAdapter().getCount());
		View first = events.getAdapter().getView(1, null, events);
		assertEquals("张三  重命名了文件", text(first, R.id.update_oper_oper));
		// The left title button finishes the detail screen.
		detail.findViewById(R.id.title_left).performClick();
		assertTrue(detail.isFinishing());
	}
}
