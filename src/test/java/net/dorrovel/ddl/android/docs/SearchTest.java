/*
 * Opens the search fragment from the Documents list's title-bar button and drives it through its
 * input field and search button. It checks the result rows, paging on scroll, and where a tapped
 * result leads. The fragment takes the list's place in the content area, and an empty keyword puts
 * the list back.
 */
package net.dorrovel.ddl.android.docs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.gallery.GalleryActivity;
import net.dorrovel.ddl.android.ui.page.PageDetailActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderFragment;
import net.dorrovel.ddl.android.ui.page.PageFragment;
import net.dorrovel.ddl.android.ui.page.PageSearchFrgment;

import org.junit.Test;

/** Job 28: search from the list's search icon. */
public class SearchTest extends DocsBase {
	private PageFragment list;
	private Fragment search;
	private ListView results;

	private void openSearch() throws Exception {
		list = openDocuments();
		list.getView().findViewById(R.id.title_right).performClick();
		// The search fragment replaces the list asynchronously, so the test waits before keeping a
		// reference to it.
		waitFor(() -> content() instanceof PageSearchFrgment);
		search = content();
		results = (ListView) search.getView().findViewById(R.id.search_lv);
	}

	private void search(String keyword) {
		((EditText) search.getView().findViewById(R.id.search_input)).setText(keyword);
		search.getView().findViewById(R.id.search_btn).performClick();
	}

	@Test
	public void aKeywordFindsItsDocumentsAndTheNextHundredComeOnScroll() throws Exception {
		signIn("alice", "alice123");
		// The 99 new folders plus one existing matching folder make 101 matches, one more than the
		// first page of 100 holds.
		for (int i = 0; i < 99; i++) {
			app().createFolder("0", String.format("数据批次%02d", i));
		}
		openSearch();
		search("数据");
		waitFor(() -> rows(results).size() == 100);
		// The last folder created, batch 98, comes first in the results.
		assertEquals("数据批次98", titles(rows(results)).get(0));

		scrollToEnd(results);
		waitFor(() -> rows(results).size() == 101);
		// Scrolling to the end requests the next page, which brings the single remaining match,
		// the existing folder, at index 100.
		assertEquals("实验数据", titles(rows(results)).get(100));
	}

	@Test
	public void resultsOpenLikeTheListsRowsAndAnEmptyKeywordGoesBack() throws Exception {
		openSearch();
		search("png");
		waitFor(() -> titles(rows(results)).equals(Arrays.asList("lab-photo.png", "waveform.png")));
		tap(results, rows(results), "waveform.png");
		Intent gallery = nextStartedByApp();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// The gallery opens at position 1, the index of waveform.png among the two image results.
		assertEquals(1, gallery.getIntExtra("position", -1));
		assertEquals(4, gallery.getIntExtra("flag", -1));

		search("工作计划");
		waitFor(() -> titles(rows(results)).equals(Arrays.asList("2013年工作计划")));
		tap(results, rows(results), "2013年工作计划");
		Intent detail = nextStarted(docs);
		assertEquals(PageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2013年工作计划", ((Document) detail.getSerializableExtra("doc")).getTitle());

		search("原始");
		waitFor(() -> rows(results).size() == 1);
		tap(results, rows(results), "原始数据");
		waitFor(() -> content() instanceof PageFolderFragment);
		docs.onBackPressed();
		// A folder result opens the folder fragment in place of search, and Back returns to the
		// same search fragment instance.
		waitFor(() -> content() == search);

		search("  ");
		// A keyword of only spaces counts as empty and restores the original list fragment.
		waitFor(() -> content() == list);
	}
}
