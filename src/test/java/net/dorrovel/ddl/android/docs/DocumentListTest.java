/*
 * Drives the Documents list of the signed-in team through the shared helpers. It checks the order
 * of the seeded rows, pull-to-refresh, both sort controls, the type filter and paging at the
 * list's end. It also checks the offline fallback and what a tap on a folder, a page or the team
 * name opens. Tests change server data through app() calls, and one test deletes what it created
 * so the ten expected titles still match.
 */
package net.dorrovel.ddl.android.docs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;
import net.dorrovel.ddl.android.ui.page.PageDetailActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderFragment;
import net.dorrovel.ddl.android.ui.page.PageFragment;

import org.junit.Test;

/** Job 11: the document list of a tag. */
public class DocumentListTest extends DocsBase {

	/** Newest first, as the server's seed has them. */
	private static final List<String> BY_TIME = Arrays.asList("课题组简介", "lab-photo.png", "waveform.png", "report.pdf",
			"2013年工作计划", "secret.txt.dsf", "组会纪要.txt", "run-001.txt", "原始数据", "实验数据");
	/**
	 * This is the expected order after the first tap on the title sort; a second tap expects its
	 * reverse.
	 */
	private static final List<String> BY_TITLE = Arrays.asList("2013年工作计划", "lab-photo.png", "report.pdf", "run-001.txt",
			"secret.txt.dsf", "waveform.png", "原始数据", "实验数据", "组会纪要.txt", "课题组简介");

	/**
	 * The copy leaves the constant lists untouched, since Collections.reverse works in place and
	 * Arrays.asList lists cannot be reordered safely by sharing.
	 */
	private static List<String> reversed(List<String> l) {
		List<String> r = new ArrayList<String>(l);
		Collections.reverse(r);
		return r;
	}

	/** Clicks v and waits until the list was reloaded into the expected rows. */
	private void clickAndExpect(View v, final PageFragment list, final List<String> expected) throws Exception {
		v.performClick();
		waitFor(() -> titles(list.data).equals(expected));
	}

	@Test
	public void listPullsToRefreshSortsBothWaysAndFiltersByType() throws Exception {
		final PageFragment list = openDocuments();
		// Both checks are needed: the fragment's data and the rows the adapter serves under the
		// header must match.
		assertEquals(BY_TIME, titles(list.data));
		assertEquals(list.data, rows(listOf(list)));

		// A folder created under "0" is the newest entry, so after a refresh it must head the
		// list.
		app().createFolder("0", "新建文件夹");
		pull(listOf(list));
		waitFor(() -> "新建文件夹".equals(titles(list.data).get(0)));
		// Deleting the folder again brings the list back to the ten titles that the sort checks
		// below expect.
		app().delePage(null, server.findByTitle("physics", "新建文件夹").rid, "Folder");

		View time = list.getView().findViewById(R.id.filter_time);
		View title = list.getView().findViewById(R.id.filter_title);
		// A first tap on a sort control sets that order and a second tap on the same control
		// reverses it, hence the pairs.
		clickAndExpect(title, list, BY_TITLE);
		clickAndExpect(title, list, reversed(BY_TITLE));
		clickAndExpect(time, list, BY_TIME);
		clickAndExpect(time, list, reversed(BY_TIME));

		// 图片, then PDF; the type filter keeps the chosen sort
		ListView types = (ListView) list.getView().findViewById(R.id.filter_lv);
		// filter_all opens the type list, and the later waits compare rows in the last sort,
		// reversed time. For example, lab-photo.png is 2nd and waveform.png is 3rd in BY_TIME, so
		// the picture filter expects waveform.png first.
		list.getView().findViewById(R.id.filter_all).performClick();
		types.performItemClick(null, 1, 0);
		waitFor(() -> titles(list.data).equals(Arrays.asList("waveform.png", "lab-photo.png")));
		list.getView().findViewById(R.id.filter_all).performClick();
		types.performItemClick(null, 3, 0);
		waitFor(() -> titles(list.data).equals(Arrays.asList("report.pdf")));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageWhileRowsAreFewerThanTotal() throws Exception {
		signIn("alice", "alice123");
		// The 95 new folders plus the 10 seeded rows give a total of 105, while the first page
		// holds 100.
		for (int i = 0; i < 95; i++) {
			app().createFolder("0", String.format("批量%03d", i));
		}
		final PageFragment list = openDocuments();
		assertEquals(100, list.data.size());
		assertEquals(105, list.total);
		ListView lv = listOf(list);
		scrollToEnd(lv);
		waitFor(() -> list.data.size() == 105);
		// The new folders are newer than every seeded row, so row 104, the last, is the oldest
		// seed, the last entry of BY_TIME.
		assertEquals("实验数据", titles(list.data).get(104));

		// all rows shown: the end of the list asks for nothing more
		scrollToEnd(lv);
		assertEquals(View.GONE, list.lv_footer.getVisibility());
	}

	@Test
	public void offlineTheListShowsTheCachedPage() throws Exception {
		final PageFragment list = openDocuments();
		// report.pdf is deleted on the server before going offline. Seeing it still listed shows
		// the rows came from the cache.
		app().delePage(null, server.findByTitle("physics", "report.pdf").rid, "DFile");
		network(false, false);
		// The cleared tag becomes non-null again only when the refresh finishes, which gives the
		// wait a signal.
		list.refreshLv.setTag(null); // the list sets its paging state there again when a load is done
		pull(listOf(list));
		waitFor(() -> list.refreshLv.getTag() != null);
		assertEquals(BY_TIME, titles(list.data));
	}

	@Test
	public void tappingAFolderAPageOrTheTeamNameOpensWhatTheCodeSays() throws Exception {
		final PageFragment list = openDocuments();
		tap(listOf(list), list.data, "实验数据");
		waitFor(() -> content() instanceof PageFolderFragment && titles(rows((ListView) content().getView()
				.findViewById(R.id.folder_lv))).equals(Arrays.asList("原始数据", "report.pdf", "waveform.png")));
		docs.onBackPressed();
		waitFor(() -> content() == list);

		tap(listOf(list), list.data, "2013年工作计划");
		Intent detail = nextStarted(docs);
		assertEquals(PageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2013年工作计划", ((Document) detail.getSerializableExtra("doc")).getTitle());

		list.getView().findViewById(R.id.title_middle_text).performClick();
		assertEquals(SwitchTeamActivity.class.getName(), nextStarted(docs).getComponent().getClassName());
	}
}
