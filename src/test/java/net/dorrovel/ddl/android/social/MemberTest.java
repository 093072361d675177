/*
 * Tests the screen that recommends a page to team members. Rows are grouped by pinyin initial with
 * a pinned header and a side bar, and there is a select-all box and a message field. Sends are
 * checked through the recommend notices the server records for team physics, including the toasts
 * for no one chosen and for a refused share.
 */
package net.dorrovel.ddl.android.social;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.page.PageMemeberActivity;
import net.dorrovel.ddl.android.view.PinnedHeaderListView;
import net.dorrovel.ddl.android.view.SideBar;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MemberTest extends SocialBase {

	/** Opens "share to team" of the page 课题组简介 from its row's options; waits for the members. */
	private PageMemeberActivity openMembers() throws Exception {
		ListView lv = openDocuments();
		tapOptions(lv, "课题组简介").findViewById(R.id.options_share).performClick();
		Intent i = nextStartedByApp();
		assertEquals(PageMemeberActivity.class.getName(), i.getComponent().getClassName());
		final PageMemeberActivity m = start(PageMemeberActivity.class, i);
		// The team has three members; the check waits for the adapter as well as the count, since
		// both arrive after the server answers.
		waitFor(() -> members(m).getAdapter() != null && members(m).getCount() == 3);
		idle();
		return m;
	}

	private static PinnedHeaderListView members(PageMemeberActivity m) {
		return (PinnedHeaderListView) m.findViewById(R.id.share_lv);
	}

	private static View row(PageMemeberActivity m, int pos) {
		ListView lv = members(m);
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Reads a private field of PinnedHeaderListView by name. getDeclaredField looks only in that
	 * class, not in its superclasses.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = PinnedHeaderListView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Keeps only the account's Person notices with op recommend for team physics, so other notices
	 * do not change the counts.
	 */
	private List<Data.Event> recommended(String account) {
		List<Data.Event> out = new java.util.ArrayList<Data.Event>();
		for (Data.Event e : server.notices(account, "Person")) {
			if ("recommend".equals(e.op) && "physics".equals(e.team)) {
				out.add(e);
			}
		}
		return out;
	}

	@Test
	public void recommendPageToSomeOfAllMembers() throws Exception {
		PageMemeberActivity m = openMembers();
		// grouped by pinyin initial: 李四 (L), 王五 (W), 张三 (Z); a section's first row carries its letter
		assertEquals("李四", text(row(m, 0), R.id.text));
		assertEquals("王五", text(row(m, 1), R.id.text));
		assertEquals("W", text(row(m, 1), R.id.text_header));
		assertEquals(View.VISIBLE, row(m, 1).findViewById(R.id.text_header).getVisibility());
		assertEquals("张三", text(row(m, 2), R.id.text));
		assertEquals("Z", text(row(m, 2), R.id.text_header));
		// the pinned header shows the top section
		View pinned = (View) field(members(m), "mHeaderView");
		assertEquals("L", text(pinned, R.id.header_text));
		assertTrue((Boolean) field(members(m), "mHeaderViewVisible"));

		// the side bar's last letter selects the first row of its section
		SideBar bar = (SideBar) m.findViewById(R.id.sideBar);
		long t = SystemClock.uptimeMillis();
		// A touch at y = height − 1 lands on the side bar's bottom edge, the last letter Z, and
		// must select position 2, the first row of that section.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() - 1, 0));
		assertEquals(2, members(m).getSelectedItemPosition());

		// Counts are taken before sending, so the new notice can be found at index bob after the
		// send.
		int bob = recommended("bob").size(), wangwu = recommended("wangwu").size();
		// nobody chosen: nothing is sent
		m.findViewById(R.id.share).performClick();
		assertEquals("请选择分享对象", ShadowToast.getTextOfLatestToast());

		// all, then 张三 (oneself) off again: the others stay chosen
		CheckBox all = (CheckBox) m.findViewById(R.id.check_all);
		// Checking all and then clicking 张三's row deselects oneself. The all box turns off while
		// 李四 and 王五 stay chosen, so each of them gets one notice.
		all.performClick();
		members(m).performItemClick(row(m, 2), 2, 0);
		assertFalse(all.isChecked());
		((EditText) m.findViewById(R.id.share_input)).setText("请大家看看");
		m.findViewById(R.id.share).performClick();
		final PageMemeberActivity f = m;
		// A successful share finishes the screen and shows 分享成功; the message field text becomes
		// the notice message.
		waitFor(() -> f.isFinishing());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals(bob + 1, recommended("bob").size());
		assertEquals("请大家看看", recommended("bob").get(bob).message);
		assertEquals(wangwu + 1, recommended("wangwu").size());
	}

	@Test
	public void shareBeforeTheMembersHaveLoadedAsksForSomeone() throws Exception {
		ListView lv = openDocuments();
		tapOptions(lv, "课题组简介").findViewById(R.id.options_share).performClick();
		Intent i = nextStartedByApp();
		// The lock on server is held while starting and tapping, so the member list is not
		// answered before the tap, and share must still ask for someone.
		synchronized (server) { // the server answers the member list only after the tap
			PageMemeberActivity m = start(PageMemeberActivity.class, i);
			m.findViewById(R.id.share).performClick();
			assertEquals("请选择分享对象", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void uncheckingAllClearsAndARefusedShareStays() throws Exception {
		final PageMemeberActivity m = openMembers();
		CheckBox all = (CheckBox) m.findViewById(R.id.check_all);
		// Two clicks check and then uncheck all, leaving nobody chosen.
		all.performClick();
		all.performClick();
		m.findViewById(R.id.share).performClick();
		assertEquals("请选择分享对象", ShadowToast.getTextOfLatestToast());

		// only oneself chosen: the server sends it to nobody and the screen stays
		members(m).performItemClick(row(m, 2), 2, 0);
		m.findViewById(R.id.share).performClick();
		waitFor(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(m.isFinishing());
		assertTrue(m.findViewById(R.id.share).isClickable());
	}
}
