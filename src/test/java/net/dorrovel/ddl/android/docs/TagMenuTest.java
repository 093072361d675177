/*
 * Opens the sliding tag menu from the Documents list, reads its tags through the adapter under the
 * header row, and taps entries so the content shows that tag's list. The menu lists built-in
 * entries before the team's own tags, with a count on the first entry, and choosing a tag hides
 * the menu again. Pressing the menu's refresh button rereads the counts from the server.
 */
package net.dorrovel.ddl.android.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.TagMenuAdapter;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.slidingmenu.TagMenuFragment;
import net.dorrovel.ddl.android.ui.page.PageFragment;
import net.dorrovel.ddl.android.ui.page.ShareFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the tag menu of the Documents screen. */
public class TagMenuTest extends DocsBase {

	/**
	 * The list view of the most recent openMenu; tags and choose read it, so openMenu must run
	 * first.
	 */
	private ListView menu;

	/** Opens the menu with the list's menu icon and waits for the tags. */
	private List<Tag> openMenu(PageFragment list) throws Exception {
		list.getView().findViewById(R.id.title_left).performClick();
		assertEquals(View.VISIBLE, docs.findViewById(R.id.menu_frame).getVisibility());
		TagMenuFragment f = (TagMenuFragment) docs.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		menu = listOf(f);
		// The tags load asynchronously; the wait lasts until more than two entries are listed.
		waitFor(() -> tags().size() > 2);
		return tags();
	}

	private List<Tag> tags() {
		TagMenuAdapter adapter = (TagMenuAdapter) ((HeaderViewListAdapter) menu.getAdapter()).getWrappedAdapter();
		List<Tag> out = new ArrayList<Tag>();
		// The wrapped adapter takes list positions, which are one ahead of its items because of
		// the header, so i runs from 1 to getCount inclusive rather than from 0.
		for (int i = 1; i <= adapter.getCount(); i++) {
			out.add(adapter.getItem(i));
		}
		return out;
	}

	/** Waits for the list of the chosen tag and returns its rows. */
	private PageFragment choose(String tag) throws Exception {
		final PageFragment before = (PageFragment) content();
		tap(menu, tags(), tag);
		// A new PageFragment replaces the old one, so the rows can be read only once the instance
		// has changed and its data is non-empty.
		waitFor(() -> content() != before && ((PageFragment) content()).data.size() > 0);
		assertEquals(View.GONE, docs.findViewById(R.id.menu_frame).getVisibility());
		return (PageFragment) content();
	}

	@Test
	public void menuListsTheTeamsTagsWithTheBuiltInOnesAndOpensTheChosenTag() throws Exception {
		PageFragment all = openDocuments();
		assertEquals(10, all.data.size());
		List<Tag> tags = openMenu(all);
		assertEquals(Arrays.asList("通知", "全部文档", "今天", "最近一周", "最近一月", "我的星标", "我的分享", "会议纪要", "超导实验", "数据分析"),
				titles(tags));
		// The count is held as a string; it drops from "2" to "1" after one file is deleted later
		// in the test.
		assertEquals("2", tags.get(0).getCount());

		PageFragment minutes = choose("会议纪要");
		assertEquals(Arrays.asList("2013年工作计划", "组会纪要.txt"), titles(minutes.data));

		// refresh (the menu's title-left) shows the counts the server has now
		app().delePage(null, server.findByTitle("physics", "lab-photo.png").rid, "DFile");
		// The deletion changes the first entry's count on the server, but the menu shows it only
		// after its refresh button is pressed.
		openMenu(minutes);
		((TagMenuFragment) docs.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getView()
				.findViewById(R.id.title_left).performClick();
		waitFor(() -> "1".equals(tags().get(0).getCount()));
	}

	@Test
	public void builtInEntriesShowTodayTheStarredAndMyShares() throws Exception {
		PageFragment all = openDocuments();
		openMenu(all);
		PageFragment today = choose("今天");
		// Only the two items dated today appear under this entry.
		assertEquals(Arrays.asList("课题组简介", "lab-photo.png"), titles(today.data));
		openMenu(today);
		assertEquals(10, choose("全部文档").data.size());

		openMenu((PageFragment) content());
		PageFragment starred = choose("我的星标");
		assertEquals(Arrays.asList("2013年工作计划"), titles(starred.data));
		// The starred list hides its filter bar.
		assertEquals(View.GONE, starred.getView().findViewById(R.id.filter_lay).getVisibility());

		// my shares; a share whose file was deleted since is listed, and tapping it only tells so
		app().delePage(null, server.findByTitle("physics", "lab-photo.png").rid, "DFile");
		openMenu(starred);
		PageFragment shares = choose("我的分享");
		// The shares entry opens a ShareFragment rather than a plain PageFragment, yet its rows
		// are read the same way.
		assertTrue(shares instanceof ShareFragment);
		assertEquals(Arrays.asList("lab-photo.png"), titles(shares.data));
		tap(listOf(shares), shares.data, "lab-photo.png");
		assertEquals(app().getString(R.string.document_deleted), ShadowToast.getTextOfLatestToast());
		// Tapping the deleted share only shows the toast and starts no activity.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}
}
