/*
 * Drives the page detail screen as a user would: a row is tapped in the Documents list, the intent
 * that tap starts is captured, and PageDetailActivity is built from that intent so its buttons can
 * be clicked. Each test checks two things: the screen (toasts, checkbox state, started intents,
 * finishing) and the server's records (stars, the deleted flag, folder contents). The list
 * fragment and the opening intent are kept in fields so the delete test can hand the detail's
 * result back to the list that started it.
 */
package net.dorrovel.ddl.android.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.page.PageCommentActivity;
import net.dorrovel.ddl.android.ui.page.PageDetailActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderOperActivity;
import net.dorrovel.ddl.android.ui.page.PageFragment;
import net.dorrovel.ddl.android.ui.page.PageMemeberActivity;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the page detail screen opened from the list. */
public class PageDetailTest extends DocsBase {
	/**
	 * The Documents list that launched the detail, kept so later steps can watch its data reload.
	 */
	private PageFragment list;
	/**
	 * The intent the list started; receiveResult needs this same intent to route the detail's
	 * result back to the list.
	 */
	private Intent opened;

	/**
	 * Every call opens a new list, so each test gets a fresh list and intent pair; setup() takes
	 * the activity through create, start and resume, so its views exist when it is returned.
	 */
	private PageDetailActivity open(String title) throws Exception {
		list = openDocuments();
		tap(listOf(list), list.data, title);
		opened = nextStarted(docs);
		return Robolectric.buildActivity(PageDetailActivity.class, opened).setup().get();
	}

	/**
	 * Presses the positive button of the most recent alert, which accepts the delete confirmation;
	 * it assumes a dialog has just been shown.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void detailTogglesTheStarOpensCommentsAndShareAndDeletesThePage() throws Exception {
		final PageDetailActivity detail = open("2013年工作计划");
		final String rid = server.findByTitle("physics", "2013年工作计划").rid;
		final CheckBox star = (CheckBox) detail.findViewById(R.id.options_star);
		// The page starts out starred for alice, so the checkbox must show that first; the first
		// click then removes the star on the server and the second click restores it.
		waitFor(() -> star.isChecked());
		star.performClick();
		waitFor(() -> !server.stars("alice").contains(rid));
		assertEquals(detail.getString(R.string.star), star.getText().toString());
		star.performClick();
		waitFor(() -> server.stars("alice").contains(rid));

		detail.findViewById(R.id.options_comment).performClick();
		Intent comment = nextStarted(detail);
		assertEquals(PageCommentActivity.class.getName(), comment.getComponent().getClassName());
		// The comment screen receives the whole Document as a serializable extra under "doc", and
		// its rid must match the server's record for the same title.
		assertEquals(rid, ((Document) comment.getSerializableExtra("doc")).getrId());
		detail.findViewById(R.id.options_share).performClick();
		assertEquals(PageMemeberActivity.class.getName(), nextStarted(detail).getComponent().getClassName());

		detail.findViewById(R.id.options_dele).performClick();
		confirm();
		// The delete runs only after confirm(), and the screen finishes once it succeeds; its
		// RESULT_OK is what makes the list load again.
		waitFor(() -> detail.isFinishing());
		assertTrue(server.resource(rid).deleted);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// the list that opened it gets the result and loads again
		shadowOf(docs).receiveResult(opened, Activity.RESULT_OK, null);
		// The list held ten rows, so nine rows without this title means only the deleted page
		// dropped out.
		waitFor(() -> list.data.size() == 9 && !titles(list.data).contains("2013年工作计划"));
	}

	@Test
	public void copyOpensTheFolderChooserInCopyModeAndCopiesThePageThere() throws Exception {
		PageDetailActivity detail = open("2013年工作计划");
		detail.findViewById(R.id.options_copy).performClick();
		PageFolderOperActivity chooser = Robolectric.buildActivity(PageFolderOperActivity.class, nextStarted(detail))
				.setup().get();
		// The chooser labels its action button by the mode it was opened in; copy mode shows the
		// copy label.
		assertEquals("复制", ((TextView) chooser.findViewById(R.id.folder_option)).getText().toString());
		final ListView folders = (ListView) chooser.findViewById(R.id.folder_lv);
		// At the chooser's top level there is a single folder row; tapping it descends, which the
		// child folder appearing in the list confirms.
		waitFor(() -> rows(folders).size() == 1);
		tap(folders, rows(folders), "实验数据");
		waitFor(() -> titles(rows(folders)).contains("原始数据"));

		// The option button acts on the folder currently open in the chooser, so the page is
		// copied into the tapped folder rather than the root.
		chooser.findViewById(R.id.folder_option).performClick();
		waitFor(() -> chooser.isFinishing());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		List<Document> inFolder = new ArrayList<Document>();
		// Reads the folder's contents straight through the app's API from offset 0, confirming on
		// the server that the copy landed.
		app().loadBundle(inFolder, server.findByTitle("physics", "实验数据").rid, 0);
		assertTrue(titles(inFolder).contains("2013年工作计划"));
	}

	@Test
	public void onAPageDeletedMeanwhileDeleteAndStarSaySoAndTheStarIsPutBack() throws Exception {
		final PageDetailActivity detail = open("课题组简介");
		final CheckBox star = (CheckBox) detail.findViewById(R.id.options_star);
		Data.Res intro = server.findByTitle("physics", "课题组简介");
		// Deletes the page behind the open screen, so the screen still holds a Document that no
		// longer exists on the server.
		app().delePage(null, intro.rid, "DPage");

		star.performClick();
		waitFor(() -> "标记星标失败".equals(ShadowToast.getTextOfLatestToast()));
		// The click flips the checkbox locally; after the failed star request it must read
		// unchecked again.
		assertFalse(star.isChecked());

		detail.findViewById(R.id.options_dele).performClick();
		confirm();
		waitFor(() -> "页面已被删除".equals(ShadowToast.getTextOfLatestToast()));
		// Unlike a successful delete, the screen stays open after telling the user the page is
		// already gone.
		assertFalse(detail.isFinishing());
	}
}
