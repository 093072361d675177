/*
 * Drives the page-copy screen against the stub server. open builds a Document from a server
 * resource and starts the screen with it as the "doc" extra. Each test then taps a team in the
 * list and the title bar's right button, and checks the toast and the server's pages. Both tests
 * sign in before open, because the screen's team list comes from the server. The first test copies
 * twice to show that a second copy replaces the first. The second deletes the source page after
 * the screen has opened, so the copy fails and the screen stays open.
 */
package net.dorrovel.ddl.android.options;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.page.PageCopyActivity;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 22: copy a page to other teams (PageCopyActivity, started by the host). */
public class PageCopyTest extends OptionsBase {

	/**
	 * Puts the resource id into both rId and itemId and the version in as a string. Later taps use
	 * index 0, which only works because this method waits until the team list holds exactly one
	 * row.
	 */
	private PageCopyActivity open(Data.Res page) throws Exception {
		Document doc = new Document();
		doc.setrId(page.rid);
		doc.setItemId(page.rid);
		doc.setItemType(page.type);
		doc.setTitle(page.title);
		doc.setLastVersion(String.valueOf(page.version));
		PageCopyActivity copy = Robolectric.buildActivity(PageCopyActivity.class,
				new Intent(app(), PageCopyActivity.class).putExtra("doc", doc)).setup().get();
		ListView teams = (ListView) copy.findViewById(R.id.copy_lv);
		waitFor(() -> teams.getAdapter().getCount() == 1);
		return copy;
	}

	@Test
	public void copyToTheOtherTeamThenCoverIt() throws Exception {
		signIn("alice", "alice123");
		Data.Res intro = server.findByTitle("physics", "课题组简介");
		PageCopyActivity copy = open(intro);
		copy.findViewById(R.id.title_right_btn).performClick();
		// With no team chosen, the right button only shows the choose-a-team toast, and the screen
		// does not finish.
		assertEquals("请选择团队", toast());
		tapItem((ListView) copy.findViewById(R.id.copy_lv), 0);
		copy.findViewById(R.id.title_right_btn).performClick();
		waitFor(() -> copy.isFinishing());
		assertEquals("复制成功", toast());
		Data.Res first = server.findByTitle("chem", "课题组简介");
		// The copy lands at the root of the other team, shown by parent "0".
		assertEquals("0", first.parent);

		// a second copy covers the first
		PageCopyActivity again = open(intro);
		tapItem((ListView) again.findViewById(R.id.copy_lv), 0);
		again.findViewById(R.id.title_right_btn).performClick();
		waitFor(() -> again.isFinishing());
		// The first copy is now marked deleted, and the page found by that title in chem has a new
		// rid.
		assertTrue(server.resource(first.rid).deleted);
		assertNotEquals(first.rid, server.findByTitle("chem", "课题组简介").rid);
	}

	@Test
	public void aFailedCopyStaysOpen() throws Exception {
		signIn("alice", "alice123");
		Data.Res plan = server.findByTitle("physics", "2013年工作计划");
		PageCopyActivity copy = open(plan);
		// The source is removed after the team list has loaded, so only the copy request itself
		// fails.
		app().delePage(null, plan.rid, "DPage");
		tapItem((ListView) copy.findViewById(R.id.copy_lv), 0);
		copy.findViewById(R.id.title_right_btn).performClick();
		waitFor(() -> "复制失败".equals(toast()));
		// On failure the screen stays open and nothing is created in chem.
		assertFalse(copy.isFinishing());
		assertNull(server.findByTitle("chem", "2013年工作计划"));
	}
}
