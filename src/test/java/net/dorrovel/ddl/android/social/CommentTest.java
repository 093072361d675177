/*
 * Tests the comment screen of the page 课题组简介, opened from its row's options in the document list.
 * It covers the list and its per-row delete or reply buttons, sending, replying and deleting,
 * @-mentions chosen on the member screen, and failures when the comment or page was removed on the
 * server. Assertions compare what the screen shows with the comments and notices the test server
 * records.
 */
package net.dorrovel.ddl.android.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.page.PageCommentActivity;
import net.dorrovel.ddl.android.ui.page.PageMemeberActivity;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CommentTest extends SocialBase {

	/** Opens the comments of 课题组简介 from its row's options, as the list offers them. */
	private PageCommentActivity openComments() throws Exception {
		// openDocuments and tapOptions come from SocialBase. The intent is read through
		// nextStartedByApp because the options view starts it.
		ListView lv = openDocuments();
		tapOptions(lv, "课题组简介").findViewById(R.id.options_comment).performClick();
		Intent i = nextStartedByApp();
		assertEquals(PageCommentActivity.class.getName(), i.getComponent().getClassName());
		final PageCommentActivity c = start(PageCommentActivity.class, i);
		// The page starts with two comments, so the screen is ready once the list reaches that
		// count.
		waitFor(() -> list(c).getCount() == 2);
		return c;
	}

	private static ListView list(Activity c) {
		return (ListView) c.findViewById(R.id.comm_lv);
	}

	private static TextView cell(Activity c, int row, int id) {
		// idle() first lets pending adapter updates lay out rows.
		idle();
		ListView lv = list(c);
		// ListView holds children only for visible rows, so the adapter position is turned into a
		// child index by subtracting the first visible position.
		return (TextView) lv.getChildAt(row - lv.getFirstVisiblePosition()).findViewById(id);
	}

	private void send(Activity c, String text) {
		((EditText) c.findViewById(R.id.comm_input)).setText(text);
		c.findViewById(R.id.com_send).performClick();
	}

	private Data.Comment last(String account) {
		List<Data.Comment> all = server.comments(account);
		// Returns the newest of the account's comments on the server; an empty list would make
		// get(-1) throw.
		return all.get(all.size() - 1);
	}

	@Test
	public void listSendReplyAndDeleteComments() throws Exception {
		final PageCommentActivity c = openComments();
		assertEquals("欢迎大家补充课题组简介。", cell(c, 0, R.id.comm_content).getText().toString());
		// A row's comm_dele button reads 删除 on one's own comment and 回复 on someone else's.
		assertEquals("删除", cell(c, 0, R.id.comm_dele).getText().toString());
		assertEquals("回复 张三:已补充实验设备部分。", cell(c, 1, R.id.comm_content).getText().toString());
		assertEquals("回复", cell(c, 1, R.id.comm_dele).getText().toString());
		final int before = server.comments("alice").size();

		// an empty comment is not sent
		send(c, "");
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		assertEquals(before, server.comments("alice").size());

		send(c, "明天开组会");
		waitFor(() -> list(c).getCount() == 3);
		assertEquals("明天开组会", last("alice").content);
		assertNull(last("alice").receiver);
		// After a successful send the input is cleared.
		assertEquals("", ((EditText) c.findViewById(R.id.comm_input)).getText().toString());

		// reply to bob's comment: the prefix goes into the input and bob becomes the receiver
		cell(c, 1, R.id.comm_dele).performClick();
		EditText input = (EditText) c.findViewById(R.id.comm_input);
		assertEquals("回复 李四:", input.getText().toString());
		// The input already holds the prefix "回复 李四:", and the stored content is only "好的". The
		// receiver is held separately as bob, and the screen rebuilds the prefix when showing the
		// row.
		send(c, input.getText() + "好的");
		waitFor(() -> list(c).getCount() == 4);
		assertEquals("好的", last("alice").content);
		assertEquals("bob", last("alice").receiver);
		assertEquals("回复 李四:好的", cell(c, 3, R.id.comm_content).getText().toString());

		// delete one's own comment: row and server record go
		cell(c, 2, R.id.comm_dele).performClick();
		// Counts: before, +1 for 明天开组会, +1 for 好的, gives before+2. Deleting row 2 (明天开组会) brings
		// it to before+1 and the list back from 4 rows to 3, with 好的 moving up to row 2.
		waitFor(() -> list(c).getCount() == 3);
		assertEquals(before + 1, server.comments("alice").size());
		assertEquals("好的", last("alice").content);
		assertEquals("回复 李四:好的", cell(c, 2, R.id.comm_content).getText().toString());
	}

	@Test
	public void mentionPickedMembersInComment() throws Exception {
		PageCommentActivity c = openComments();
		// bobNotices is bob's count before the mention, so the new notice is at that index.
		int bobNotices = server.notices("bob", "Person").size();
		// rows are 李四, 王五, 张三 (by pinyin initial); pick 李四 and 王五
		mention(c, 0, 1);

		EditText input = (EditText) c.findViewById(R.id.comm_input);
		// Each picked name is followed by a non-breaking space, and each is backed by a URLSpan
		// whose URL ends with the member's user path.
		assertEquals("@李四\u00a0@王五\u00a0", input.getText().toString());
		URLSpan[] links = input.getText().getSpans(0, input.length(), URLSpan.class);
		assertEquals(2, links.length);
		assertTrue(links[0].getURL().endsWith("/system/user/2102"));
		assertTrue(links[1].getURL().endsWith("/system/user/2103"));

		input.append("请看");
		c.findViewById(R.id.com_send).performClick();
		final ListView lv = list(c);
		waitFor(() -> lv.getCount() == 3);
		// The stored content carries the mentions as HTML anchors followed by the typed text.
		assertTrue(last("alice").content.contains("href='http://ddl.example:80/system/user/2103'"));
		assertTrue(last("alice").content.endsWith("</a>请看"));
		List<Data.Event> toBob = server.notices("bob", "Person");
		assertEquals(bobNotices + 1, toBob.size());
		// Both mentioned members get a Person notice displayed as @了我.
		assertEquals("@了我", toBob.get(bobNotices).display);
		assertEquals("@了我", server.notices("wangwu", "Person").get(server.notices("wangwu", "Person").size() - 1).display);
		Spanned shown = (Spanned) cell(c, 2, R.id.comm_content).getText();
		assertEquals(2, shown.getSpans(0, shown.length(), URLSpan.class).length);

		// a later comment notifies only the people it names
		int wangwuNotices = server.notices("wangwu", "Person").size();
		// The second comment mentions only row 0 (李四), so bob goes to bobNotices+2 and wangwu's
		// count stays as it was before it.
		mention(c, 0);
		input.append("下午开会");
		c.findViewById(R.id.com_send).performClick();
		waitFor(() -> lv.getCount() == 4);
		assertEquals(bobNotices + 2, server.notices("bob", "Person").size());
		assertEquals(wangwuNotices, server.notices("wangwu", "Person").size());
	}

	/** Picks the members at those rows of the @ list and hands them back to the comments. */
	private void mention(PageCommentActivity c, int... rows) throws Exception {
		c.findViewById(R.id.comm_at).performClick();
		// The @ button starts the member picker with a result request; the intent is kept to pass
		// back with the result.
		Intent pick = nextStarted(c);
		assertEquals(PageMemeberActivity.class.getName(), pick.getComponent().getClassName());
		final PageMemeberActivity m = start(PageMemeberActivity.class, pick);
		final ListView members = (ListView) m.findViewById(R.id.share_lv);
		waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 3);
		idle();
		for (int row : rows) {
			// Rows are clicked by child index, which equals the position here because the
			// three-member list is fully laid out after idle().
			members.performItemClick(members.getChildAt(row), row, 0);
		}
		m.findViewById(R.id.title_right_btn).performClick();
		assertTrue(m.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		// The picker's result is delivered by hand to the comment screen, which then inserts the
		// chosen mentions into the input.
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, shadowOf(m).getResultIntent());
	}

	@Test
	public void deleteAndSendFailuresAreReported() throws Exception {
		final PageCommentActivity c = openComments();
		Document doc = (Document) c.getIntent().getSerializableExtra("doc");
		// the own comment was deleted meanwhile elsewhere: the row stays
		String cid = null;
		// The loop keeps the id of the last comment with that text, or null if none matches.
		for (Data.Comment each : server.comments("alice")) {
			cid = each.content.equals("欢迎大家补充课题组简介。") ? each.id : cid;
		}
		// The comment is deleted directly through the app client, so the on-screen delete fails
		// and the row stays.
		assertTrue(app().deleComent(cid, doc.getItemId(), doc.getItemType()));
		cell(c, 0, R.id.comm_dele).performClick();
		waitFor(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list(c).getCount());

		// the page was deleted meanwhile: nothing is added and the send button works again
		assertEquals(1, app().delePage(doc.getrId(), doc.getItemId(), doc.getItemType()));
		int before = server.comments("alice").size();
		send(c, "还在吗");
		waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		// After a failed send the send button must be clickable again, and no comment is added
		// locally or on the server.
		assertTrue(c.findViewById(R.id.com_send).isClickable());
		assertEquals(2, list(c).getCount());
		assertEquals(before, server.comments("alice").size());
	}
}
