/*
 * Exercises the per-row options of the Documents tab. A file's popup offers delete, star and a
 * "more" button, with no copy entry, while a folder opens the "more" list at once. The tests cover
 * deletion through its confirm dialog and starring and unstarring. Two tests first remove the item
 * on the server with app().delePage, so the loaded list still shows it and the request fails; they
 * check that the row is kept or that the star box is unchecked again. Each change is awaited with
 * waitFor on the list or a toast, because both change only after the server has answered.
 */
package net.dorrovel.ddl.android.options;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.TagMenuAdapter;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;

/** Jobs 17 (row options popup), 18 (delete), 19 (star / unstar) from the Documents tab. */
public class RowOptionsTest extends OptionsBase {

	@Test
	public void popupDeletesAFileAndTheRowGoes() throws Exception {
		ListView lv = openDocuments();
		Data.Res minutes = server.findByTitle("physics", "组会纪要.txt");
		Dialog popup = tapOptions(lv, "组会纪要.txt");
		// A file's popup shows the more button and hides the copy entry.
		assertEquals(View.VISIBLE, popup.findViewById(R.id.options_more).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.options_copy).getVisibility());
		popup.findViewById(R.id.options_dele).performClick();
		confirm();
		waitFor(() -> positionOf(lv, "组会纪要.txt") < 0);
		assertTrue(server.resource(minutes.rid).deleted);
		assertEquals("删除成功", toast());
		// Only the deleted row leaves the list; the other rows stay.
		assertTrue(positionOf(lv, "课题组简介") > 0);
	}

	@Test
	public void folderGoesStraightToMoreAndDeletes() throws Exception {
		ListView lv = openDocuments();
		Data.Res folder = server.findByTitle("physics", "实验数据");
		// For a folder the options tap opens the more list itself, which has dia_lv, with five
		// entries; the last one, index 4, deletes.
		Dialog more = tapOptions(lv, "实验数据");
		assertNotNull(more.findViewById(R.id.dia_lv));
		assertEquals(5, ((ListView) more.findViewById(R.id.dia_lv)).getAdapter().getCount());
		tapMore(more, 4);
		confirm();
		waitFor(() -> positionOf(lv, "实验数据") < 0);
		assertTrue(server.resource(folder.rid).deleted);
	}

	@Test
	public void deletingWhatIsAlreadyGoneSaysSoAndKeepsTheRow() throws Exception {
		ListView lv = openDocuments();
		Data.Res minutes = server.findByTitle("physics", "组会纪要.txt");
		// The file is gone on the server but is still in the list loaded before.
		app().delePage(null, minutes.rid, "DFile");
		tapOptions(lv, "组会纪要.txt").findViewById(R.id.options_dele).performClick();
		confirm();
		waitFor(() -> "文件已被删除".equals(toast()));
		// After the already-deleted toast the row is still listed.
		assertTrue(positionOf(lv, "组会纪要.txt") > 0);
	}

	@Test
	public void starFromTheListAndUnstarFromTheStarredView() throws Exception {
		ListView lv = openDocuments();
		String intro = server.findByTitle("physics", "课题组简介").rid;
		String plan = server.findByTitle("physics", "2013年工作计划").rid;
		CheckBox star = (CheckBox) tapOptions(lv, "课题组简介").findViewById(R.id.options_star);
		star.performClick();
		waitFor(() -> "标记星标成功".equals(toast()));
		assertTrue(server.stars("alice").contains(intro));

		// the starred view, from the tag menu
		ListView menu = (ListView) docs.findViewById(R.id.menu_frame).findViewById(R.id.doc_lv);
		// The tag menu's adapter is wrapped in a HeaderViewListAdapter, and its items are read
		// from index 1, as in the document list.
		TagMenuAdapter tags = (TagMenuAdapter) ((HeaderViewListAdapter) menu.getAdapter()).getWrappedAdapter();
		waitFor(() -> tags.getCount() > 5);
		for (int i = 1; i <= tags.getCount(); i++) {
			if ("我的星标".equals(tags.getItem(i).getTitle())) {
				menu.performItemClick(null, i, i);
			}
		}
		// contentList waits for the starred view's rows; the test expects two starred items there.
		ListView stars = contentList();
		assertEquals(2, rows(stars).getCount());
		final CheckBox box = (CheckBox) tapOptions(stars, "2013年工作计划").findViewById(R.id.options_star);
		// The box is checked once the popup shows the item's star state; only then does clicking
		// it unstar.
		waitFor(() -> box.isChecked());
		box.performClick();
		waitFor(() -> positionOf(stars, "2013年工作计划") < 0);
		assertFalse(server.stars("alice").contains(plan));
		// Unstarring in this view removes the row, leaving one.
		assertEquals(1, rows(stars).getCount());
	}

	@Test
	public void starFailsOnAVanishedItemAndTheBoxGoesBack() throws Exception {
		ListView lv = openDocuments();
		app().delePage(null, server.findByTitle("physics", "课题组简介").rid, "DPage");
		final CheckBox star = (CheckBox) tapOptions(lv, "课题组简介").findViewById(R.id.options_star);
		star.performClick();
		waitFor(() -> "标记星标失败".equals(toast()));
		// After the failure toast the box is unchecked again, even though the click had checked
		// it.
		assertFalse(star.isChecked());
	}
}
