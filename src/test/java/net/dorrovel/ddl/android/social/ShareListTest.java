package net.dorrovel.ddl.android.social;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.TagMenuAdapter;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.ui.page.ShareFragment;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShareListTest extends SocialBase {

	private boolean shared(String title) {
		Data.Res res = server.findByTitle("physics", title);
		for (Data.Share s : server.shares("alice")) {
			if (s.rid.equals(res.rid)) {
				return true;
			}
		}
		return false;
	}

	/** Opens the side menu from the Documents list and picks "我的分享"; waits for the shares. */
	private ListView openMyShares(final int rows) throws Exception {
		openMain();
		docs.findViewById(R.id.content_frame).findViewById(R.id.title_left).performClick();
		View menu = docs.findViewById(R.id.menu_frame);
		assertEquals(View.VISIBLE, menu.getVisibility());
		final ListView tags = (ListView) menu.findViewById(R.id.doc_lv);
		waitFor(() -> tags.getAdapter().getCount() > 5);
		TagMenuAdapter a = (TagMenuAdapter) ((HeaderViewListAdapter) tags.getAdapter()).getWrappedAdapter();
		int pos = 1;
		while (!"我的分享".equals(a.getItem(pos).getTitle())) {
			pos++;
		}
		tags.setSelection(pos);
		idle();
		tags.performItemClick(tags.getChildAt(pos - tags.getFirstVisiblePosition()), pos, 0);
		idle();
		assertTrue(docs.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShareFragment);
		assertEquals(View.GONE, menu.getVisibility());
		waitFor(() -> rows(waitForList(docs)).getCount() == rows);
		return waitForList(docs);
	}

	/** Whether a line of the list (a row or a footer) shows that text. */
	private static boolean shows(ListView lv, String text) {
		idle();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
				return true;
			}
		}
		return false;
	}

	/** Pulls the list down from its top and lets go, as a finger would; waits for the reload. */
	private void pullAndWait(final ListView lv) throws Exception {
		pull(lv);
		final TextView state = (TextView) lv.findViewById(R.id.refresh_text);
		assertEquals(app().getString(R.string.scr_refresh_loading), state.getText().toString());
		waitFor(() -> state.getText().toString().equals(app().getString(R.string.scr_refresh_pull)));
		idle();
	}

	private static List<String> sorted(List<String> l) {
		Collections.sort(l);
		return l;
	}

	@Test
	public void mySharesListedAndOneCancelled() throws Exception {
		signIn("alice", "alice123");
		// a second share besides the seed's lab-photo.png
		assertTrue(AppClient.createShareUrl(server.findByTitle("physics", "report.pdf").rid, false).containsKey("url"));
		final ListView lv = openMyShares(2);
		assertEquals(Arrays.asList("lab-photo.png", "report.pdf"), sorted(titles(lv)));

		// a shared row offers only "cancel share"
		Dialog popup = tapOptions(lv, "lab-photo.png");
		Button cancel = (Button) popup.findViewById(R.id.options_share);
		assertEquals("取消分享", cancel.getText().toString());
		assertEquals(View.GONE, popup.findViewById(R.id.options_dele).getVisibility());
		cancel.performClick();
		waitFor(() -> rows(lv).getCount() == 1);
		assertEquals(Arrays.asList("report.pdf"), titles(lv));
		assertFalse(shared("lab-photo.png"));
		assertTrue(shared("report.pdf"));
	}

	@Test
	public void cancellingAShareGoneElsewhereFails() throws Exception {
		signIn("alice", "alice123");
		ListView lv = openMyShares(1);
		// cancelled meanwhile on another device
		assertTrue(AppClient.deleteShare(Arrays.asList(server.findByTitle("physics", "lab-photo.png").rid), false));
		tapOptions(lv, "lab-photo.png").findViewById(R.id.options_share).performClick();
		waitFor(() -> "取消分享失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(lv).getCount());
	}

	@Test
	public void pullToRefreshReloadsShares() throws Exception {
		signIn("alice", "alice123");
		final ListView lv = openMyShares(1);
		// cancelled elsewhere: a pull empties the list and says so, once however often pulled
		assertTrue(AppClient.deleteShare(Arrays.asList(server.findByTitle("physics", "lab-photo.png").rid), false));
		pullAndWait(lv);
		assertEquals(0, rows(lv).getCount());
		assertTrue(shows(lv, "无文档"));
		pullAndWait(lv);
		assertEquals(2, lv.getFooterViewsCount());
		// shared again elsewhere: the pull lists it, without the no-data line
		assertTrue(AppClient.createShareUrl(server.findByTitle("physics", "report.pdf").rid, false).containsKey("url"));
		pullAndWait(lv);
		assertEquals(Arrays.asList("report.pdf"), titles(lv));
		assertFalse(shows(lv, "无文档"));
	}
}
