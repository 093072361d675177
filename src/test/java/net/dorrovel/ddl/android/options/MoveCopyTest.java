/*
 * Tests moving and copying a row into a server folder through PageFolderOperActivity, started from
 * the document list's "more" entry, and making a server folder inside that picker. pick taps the
 * entry at the given index, builds the picker from the started intent, and stores the picker and
 * its folder list in the fields picker and folders. into steps into a folder and waits for both
 * the title and the list to change. Results are checked against the server's stored parent rid and
 * the document list behind the picker.
 */
package net.dorrovel.ddl.android.options;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.page.PageFolderOperActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 25 (move / copy within the team) and 26 (create a server folder) from the row's "more" list. */
public class MoveCopyTest extends OptionsBase {
	private PageFolderOperActivity picker;
	private ListView folders;

	/** more → item on the row: the folder picker the app starts, once its folders are listed. */
	private void pick(ListView lv, String title, int item) throws Exception {
		// The entry at an index depends on the row: at index 1, a file's list gives 移动 and a
		// page's gives 复制, as the tests check.
		tapMore(more(lv, title), item);
		Intent intent = nextStartedByApp();
		assertEquals(PageFolderOperActivity.class.getName(), intent.getComponent().getClassName());
		picker = Robolectric.buildActivity(PageFolderOperActivity.class, parcelled(intent)).setup().get();
		folders = (ListView) picker.findViewById(R.id.folder_lv);
		waitFor(() -> rows(folders).getCount() > 0);
	}

	private void into(final String folder) throws Exception {
		tapRow(folders, folder);
		waitFor(() -> ((TextView) picker.findViewById(R.id.title_text)).getText().toString().equals(folder));
		// The second wait makes sure the list shows the new level, where the folder itself is no
		// longer a row.
		waitFor(() -> !titles(folders).contains(folder + "|"));
	}

	@Test
	public void moveAFileIntoAFolderAndItsRowGoes() throws Exception {
		ListView lv = openDocuments();
		int rows = rows(lv).getCount();
		pick(lv, "组会纪要.txt", 1);
		assertEquals("移动", ((TextView) picker.findViewById(R.id.folder_option)).getText().toString());
		// At the root the picker lists only folders, so 实验数据 is the single row.
		assertEquals("实验数据|", titles(folders));
		into("实验数据");
		assertEquals("原始数据|", titles(folders));
		picker.findViewById(R.id.folder_option).performClick();
		waitFor(() -> picker.isFinishing());
		assertEquals("移动成功", toast());
		// The server now records 实验数据 as the file's parent, and the document list has one row
		// fewer.
		assertEquals(server.findByTitle("physics", "实验数据").rid, server.findByTitle("physics", "组会纪要.txt").parent);
		assertEquals(-1, positionOf(lv, "组会纪要.txt"));
		assertEquals(rows - 1, rows(lv).getCount());
	}

	@Test
	public void copyAPageIntoTheRootAndTheListReloads() throws Exception {
		ListView lv = openDocuments();
		int rows = rows(lv).getCount();
		pick(lv, "2013年工作计划", 1);
		assertEquals("复制", ((TextView) picker.findViewById(R.id.folder_option)).getText().toString());
		picker.findViewById(R.id.folder_option).performClick();
		waitFor(() -> rows(lv).getCount() == rows + 1);
		assertEquals("复制成功", toast());
		// Splitting the joined titles on the page's title counts its occurrences: for example,
		// "a|X|b|X|" splits into three parts, which means two copies.
		assertEquals(2, titles(lv).split("2013年工作计划").length - 1);
	}

	@Test
	public void aFolderCannotGoIntoItself() throws Exception {
		ListView lv = openDocuments();
		pick(lv, "实验数据", 0);
		into("实验数据");
		// Choosing the folder itself is refused: the toast appears, the picker stays open, and the
		// folder's parent is still the root "0".
		picker.findViewById(R.id.folder_option).performClick();
		waitFor(() -> "不能移动或复制到自身或子文件夹中".equals(toast()));
		assertFalse(picker.isFinishing());
		assertEquals("0", server.findByTitle("physics", "实验数据").parent);
		// a reply that is no JSON (the team left meanwhile: 403) is a failure too
		server.leaveTeam("alice", "physics");
		picker.findViewById(R.id.folder_option).performClick();
		waitFor(() -> "移动失败".equals(toast()));
		assertFalse(picker.isFinishing());
	}

	@Test
	public void createAServerFolderInThePicker() throws Exception {
		ListView lv = openDocuments();
		pick(lv, "组会纪要.txt", 1);
		into("实验数据");
		picker.findViewById(R.id.title_right).performClick();
		// The empty name is refused without waiting, so that check happens at once; the duplicate
		// name needs a wait, because it is refused only after the folder check completes.
		answer("", DialogInterface.BUTTON_POSITIVE);
		assertEquals("文件名称不能为空", toast());
		answer("原始数据", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "同名文件夹已存在".equals(toast()));
		picker.findViewById(R.id.title_right).performClick();
		answer("2014数据", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "创建成功".equals(toast()));
		// The new folder is listed first, before the existing 原始数据, and the server stores it under
		// 实验数据.
		assertEquals("2014数据|原始数据|", titles(folders));
		assertEquals(server.findByTitle("physics", "实验数据").rid, server.findByTitle("physics", "2014数据").parent);
		// and moves the file into it
		tapRow(folders, "2014数据");
		waitFor(() -> ((TextView) picker.findViewById(R.id.title_text)).getText().toString().equals("2014数据"));
		picker.findViewById(R.id.folder_option).performClick();
		waitFor(() -> picker.isFinishing());
		assertEquals(server.findByTitle("physics", "2014数据").rid, server.findByTitle("physics", "组会纪要.txt").parent);
	}

	@Test
	public void aFolderMadeInTheSourceFolderRefreshesTheListOnCancel() throws Exception {
		ListView lv = openDocuments();
		// A folder made from this entry's picker, which opens in the file's own folder, must
		// appear in the document list once the picker is cancelled.
		pick(lv, "组会纪要.txt", 2);
		picker.findViewById(R.id.title_right).performClick();
		answer("2014数据", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> titles(folders).startsWith("2014数据|"));
		picker.findViewById(R.id.folder_cancle).performClick();
		waitFor(() -> positionOf(lv, "2014数据") > 0);
	}
}
