/*
 * Tests the Notices tab and the unread badge on the main tabs against the test server. openNotices
 * opens main on radio_button3 and waits for rows in notice_lv. show switches between messages and
 * feeds through the radio group, and badge is the notice_number view on the main screen. The tests
 * follow rows through pulls, a tab loaded twice at once, opening a file in its newest version,
 * deletes from the list or by another member, and a badge hidden when nothing is unread.
 */
package net.dorrovel.ddl.android.notices;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.Update;
import net.dorrovel.ddl.android.ui.notice.NoticeFragment;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 38 (the Notices tab: my messages, my feeds) and 39 (the unread badge on the main tabs). */
public class NoticesTest extends NoticesBase {

	private ListView openNotices() throws Exception {
		openMain(new Intent(app(), MainActivity.class));
		return list(tab(R.id.radio_button3), R.id.notice_lv);
	}

	private TextView badge() {
		return (TextView) main.findViewById(R.id.notice_number);
	}

	/** Clicks "my messages" (0) or "my feeds" (1). */
	private void show(int which) {
		((RadioGroup) main.getCurrentActivity().findViewById(R.id.notice_radiogroup)).getChildAt(which).performClick();
		// Idles the main looper so the list switch is applied before the caller reads rows.
		idle();
	}

	@Test
	public void messagesAndFeedsShowTheirRowsRefreshAndSetTheBadge() throws Exception {
		signIn("alice", "alice123");
		final ListView lv = openNotices();
		assertEquals(Arrays.asList("课题组简介", "report.pdf"), titles(lv));
		View reply = row(lv, 0);
		assertEquals("李四  回复了页面", text(reply, R.id.item_oper));
		assertEquals("\"已补充实验设备部分。\"", text(reply, R.id.item_content));
		assertEquals(View.VISIBLE, reply.findViewById(R.id.item_tag).getVisibility());
		// The tag of a message row shows that Update's own date.
		assertEquals(rows(lv).getItem(0).getDate(), text(reply, R.id.item_tag));
		// Once the tab has loaded, the badge shows 2 unread.
		waitFor(() -> "2".equals(badge().getText().toString()));

		show(1);
		waitFor(() -> titles(lv).equals(Arrays.asList("课题组简介", "课题组简介", "2013年工作计划")));
		assertEquals("李四  编辑了页面", text(row(lv, 0), R.id.item_oper));
		show(0);
		assertEquals(Arrays.asList("课题组简介", "report.pdf"), titles(lv));

		// a new message comes with a pull; the badge counts what was unread: one, none, one
		bobRecommends("run-001.txt");
		pull(lv);
		waitFor(() -> titles(lv).equals(Arrays.asList("run-001.txt", "课题组简介", "report.pdf")));
		assertEquals("1", badge().getText().toString());
		pull(lv);
		waitFor(() -> badge().getVisibility() == View.GONE);
		assertEquals(3, rows(lv).getCount());
		bobRecommends("组会纪要.txt");
		pull(lv);
		waitFor(() -> badge().getVisibility() == View.VISIBLE && "1".equals(badge().getText().toString()));
	}

	@Test
	public void aTabLoadedTwiceAtOnceListsItsNoticesOnce() throws Exception {
		signIn("alice", "alice123");
		openMain(new Intent(app(), MainActivity.class));
		// Holding the server's monitor keeps the first load and the one started by show(0)
		// waiting, so both are in flight together, and the list must still hold each notice only
		// once.
		synchronized (server) { // the server answers only after the user went to my feeds and back
			tab(R.id.radio_button3);
			show(1);
			show(0);
		}
		// Waits until running() no longer reports NoticeFragment's work, then idles so the results
		// reach the list.
		waitFor(() -> !running(NoticeFragment.class.getName()));
		idle();
		ListView lv = (ListView) main.getCurrentActivity().findViewById(R.id.notice_lv);
		assertEquals(Arrays.asList("课题组简介", "report.pdf"), titles(lv));
	}

	@Test
	public void aFileOpensInTheLatestVersionTheServerNames() throws Exception {
		installViewer();
		signIn("alice", "alice123");
		ListView lv = openNotices();
		Data.Res report = server.findByTitle("physics", "report.pdf");
		tap(lv, "report.pdf");
		// The viewer intent opens the downloaded file, and its text equals the server's bytes.
		assertEquals(new String(report.bytes, "UTF-8"), viewed());

		// another member uploads version 2; the notice still names version 1
		report.bytes = "%PDF-1.1 version 2".getBytes("UTF-8");
		report.version = 2;
		// The tap opens version 2, and the row's document then records "2" as its last version.
		tap(lv, "report.pdf");
		assertEquals("%PDF-1.1 version 2", viewed());
		assertEquals("2", rows(lv).getItem(1).getDocument().getLastVersion());

		// gone from the server meanwhile: the code's notice
		app().delePage(null, report.rid, "DFile");
		tap(lv, "report.pdf");
		// With the file deleted on the server, the tap ends in the app's download-failure string
		// shown as a toast.
		waitFor(() -> app().getString(R.string.downFail).equals(toast()));
	}

	@Test
	public void aDeleteFromTheListLoadsItAgainAndOthersDeletesShowAsDeleted() throws Exception {
		signIn("alice", "alice123");
		final ListView lv = openNotices();
		String rid = server.findByTitle("physics", "report.pdf").rid;
		options(lv, "report.pdf").findViewById(R.id.options_dele).performClick();
		idle();
		// Confirms the delete alert; the list then reloads to the one remaining message, and the
		// server marks the file deleted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> titles(lv).equals(Arrays.asList("课题组简介")));
		assertTrue(server.resource(rid).deleted);

		// bob deletes the page alice starred: her feed says so, and the row cannot be opened
		signIn("bob", "bob123");
		app().delePage(null, server.findByTitle("physics", "2013年工作计划").rid, "DPage");
		signIn("alice", "alice123");
		show(1);
		waitFor(() -> titles(lv).contains("2013年工作计划"));
		int plan = titles(lv).indexOf("2013年工作计划");
		Update deleted = rows(lv).getItem(plan);
		// The feed row for the deleted page is flagged by isDele, and its text says the page was
		// deleted.
		assertTrue(deleted.isDele());
		assertEquals("李四  删除了页面", text(row(lv, plan), R.id.item_oper));
		tap(lv, plan);
		assertEquals("该文件已被删除，不能查看", toast());
	}

	@Test
	public void mainTabsShowTheUnreadCountAndNoBadgeWhenNothingIsUnread() throws Exception {
		signIn("alice", "alice123");
		openMain(new Intent(app(), MainActivity.class));
		waitFor(() -> badge().getVisibility() == View.VISIBLE && "5".equals(badge().getText().toString()));

		// Empty message and feed lists are handed to the app before main is opened again.
		app().loadMyMsg(new ArrayList<Update>());
		app().loadMyAttention(new ArrayList<Update>());
		// Threads alive now are recorded, so the loop joins only new threads named Thread-…, each
		// for up to 15 seconds, before the looper is idled to deliver their results.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		openMain(new Intent(app(), MainActivity.class));
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(15000);
			}
		}
		idle();
		assertEquals(View.GONE, badge().getVisibility());
	}
}
