/*
 * Tests the share list opened from a document row's options: copy link, send to another app
 * through the system chooser, or share to team members. It checks link creation against the
 * server's records, repeated token refreshes while asking for a link, and that a deleted file
 * gives no link and leaves the clipboard alone.
 */
package net.dorrovel.ddl.android.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.page.PageMemeberActivity;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareLinkTest extends SocialBase {

	/** Taps "share" in the options of the row and returns the share list it opens. */
	private AlertDialog shareList(ListView lv, String title) {
		tapOptions(lv, title).findViewById(R.id.options_share).performClick();
		idle();
		// The options button opens the share list as an AlertDialog, so the latest dialog is the
		// one just shown.
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(list.isShowing());
		return list;
	}

	private String link(String title) {
		// Builds the expected link from the first of alice's shares whose resource id matches the
		// titled resource; returns null while no such share exists.
		Data.Res res = server.findByTitle("physics", title);
		for (Data.Share s : server.shares("alice")) {
			if (s.rid.equals(res.rid)) {
				return server.base() + "/s/" + s.code;
			}
		}
		return null;
	}

	private String clip() {
		ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		// Returns null when the clipboard has no primary clip, so the wait below keeps polling
		// until the link is copied.
		return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
	}

	@Test
	public void copyLinkSendToPlatformOrShareToTeam() throws Exception {
		ListView lv = openDocuments();
		AlertDialog list = shareList(lv, "组会纪要.txt");
		assertEquals("分享给团队成员", list.getListView().getAdapter().getItem(0));
		assertEquals("复制链接", list.getListView().getAdapter().getItem(1));

		// copy link: the server makes the link, the clipboard gets it
		shadowOf(list).clickOnItem(1);
		assertFalse(list.isShowing());
		// The link is created on the server asynchronously, so the test waits until the clipboard
		// equals the share URL built from the server's record.
		waitFor(() -> clip() != null && clip().equals(link("组会纪要.txt")));
		assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());

		// a platform: the link goes to the device's send
		list = shareList(lv, "组会纪要.txt");
		// Item 2 sits after the two shown fixed entries; it wraps an ACTION_SEND in a chooser
		// whose text is the title, a space and the link.
		shadowOf(list).clickOnItem(2);
		Intent chooser = nextStartedByApp();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("组会纪要.txt " + link("组会纪要.txt"), send.getStringExtra(Intent.EXTRA_TEXT));

		// share to team: the member screen of job 30
		list = shareList(lv, "组会纪要.txt");
		shadowOf(list).clickOnItem(0);
		Intent team = nextStartedByApp();
		assertEquals(PageMemeberActivity.class.getName(), team.getComponent().getClassName());
		assertFalse(list.isShowing());
	}

	@Test
	public void theLinkStillComesAfterManyTokenRefreshes() throws Exception {
		signIn("alice", "alice123");
		String rid = server.findByTitle("physics", "组会纪要.txt").rid;
		// each refused token (401) is refreshed and the link asked for again (what copy link
		// calls); the refused answers give their connections back
		for (int i = 0; i < 21; i++) {
			server.expireAccessTokens("alice");
			String url = AppClient.createShareUrl(rid, false).get("url");
			assertEquals(link("组会纪要.txt"), url);
		}
	}

	@Test
	public void noLinkForAFileDeletedMeanwhile() throws Exception {
		ListView lv = openDocuments();
		// Adapter rows are one position ahead of titles(lv), hence the +1 when taking the Document
		// for the title.
		Document doc = rows(lv).getItem(titles(lv).indexOf("组会纪要.txt") + 1);
		assertEquals(1, app().delePage(doc.getrId(), doc.getItemId(), doc.getItemType()));
		((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "旧内容"));
		shadowOf(shareList(lv, "组会纪要.txt")).clickOnItem(1);
		waitFor(() -> "创建分享链接失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("旧内容", clip());
		// alice's share count stays at one, the link made before the file was deleted.
		assertEquals(1, server.shares("alice").size());
	}
}
