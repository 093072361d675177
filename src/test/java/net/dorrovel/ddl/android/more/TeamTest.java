/*
 * Tests choosing a team and the personal space. Switching from the Updates tab title opens
 * SwitchTeamActivity, which refuses the current team and restarts the main screen on any other.
 * Choosing the personal space sets the static beta flag and the beta URL manager, and a new login
 * clears both. The beta document list shows the space's files, pages them 100 at a time, and is
 * also hosted by PageBetaActivity.
 */
package net.dorrovel.ddl.android.more;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.beta.PageBetaActivity;
import net.dorrovel.ddl.android.beta.URLBetaManager;
import net.dorrovel.ddl.android.entity.Team;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TeamTest extends MoreBase {

	@Test
	public void switchTeamFromTheUpdatesTabRestartsTheTabsThere() throws Exception {
		signIn("alice", "alice123");
		MainActivity main = main();
		Activity updates = tab(main, R.id.radio_button1);
		// The middle title of the Updates tab opens the team switcher. Its intent is checked for
		// type TYPE_UPDATE, and the restart below lands on the updates tab tag.
		updates.findViewById(R.id.container).findViewById(R.id.title_middle_text).performClick();
		Intent intent = nextStarted(updates);
		assertEquals(SwitchTeamActivity.TYPE_UPDATE, intent.getIntExtra("type", 0));
		SwitchTeamActivity teams = teams(intent);
		ListView lv = (ListView) teams.findViewById(R.id.doc_lv);
		// Four rows: rows 1 to 3 are the personal space, physics and chem, and row 0 is not
		// checked.
		assertEquals(4, lv.getAdapter().getCount());
		Team pan = (Team) lv.getAdapter().getItem(1);
		assertEquals("alice_pan", pan.getName());
		assertEquals("张三的个人空间", pan.getDisplayName());
		assertEquals("physics", ((Team) lv.getAdapter().getItem(2)).getName());
		assertEquals("chem", ((Team) lv.getAdapter().getItem(3)).getName());

		// Picking the team already in use only shows a toast, and main stays open.
		pick(teams, "physics");
		assertEquals("您所选择的为当前团队，不能切换", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		pick(teams, "chem");
		assertEquals("chem", app().getTeamCode());
		assertTrue(main.isFinishing());
		// The old main is finishing, and a new one is built from the intent the team screen
		// started.
		MainActivity again = main(nextStarted(teams));
		assertEquals("tab_tag_recent_read", again.getTabHost().getCurrentTabTag());
		TextView team = (TextView) again.getCurrentActivity().findViewById(R.id.container).findViewById(R.id.title_middle_text);
		assertEquals("更新-化学实验室", team.getText().toString());
	}

	@Test
	public void personalSpaceTurnsBetaModeOnAndALoginTurnsItOff() throws Exception {
		signIn("alice", "alice123");
		MainActivity main = choosePan();
		assertTrue(AppContext.isBetaModel);
		assertEquals("alice_pan", app().getTeamCode());
		assertTrue(app().getUrlManager() instanceof URLBetaManager);
		assertEquals(server.base() + "/api/pan/list", app().getUrlManager().URL_FOLDER);
		// a cached beta team brings beta mode back in a new process
		AppContext.isBetaModel = false;
		// getTeam reads the cached team and sets the flag again because that team is the beta one.
		app().getTeam();
		assertTrue(AppContext.isBetaModel);
		// a login leaves it (bob has no personal space cached)
		tab(main, R.id.radio_button5).findViewById(R.id.more_loginout).performClick();
		// Confirms the logout dialog; the wait then holds until the app reports no login.
		nextAlert(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !app().isLogin());
		signIn("bob", "bob123");
		assertFalse(AppContext.isBetaModel);
		assertEquals("physics", app().getTeamCode());
		assertFalse(app().getUrlManager() instanceof URLBetaManager);
	}

	@Test
	public void betaListShowsAllOfThePersonalSpaceAndPagesOnScroll() throws Exception {
		signIn("alice", "alice123");
		Activity docs = tab(choosePan(), R.id.radio_button0);
		final ListView menu = (ListView) docs.findViewById(R.id.menu_frame).findViewById(R.id.doc_lv);
		final View content = docs.findViewById(R.id.content_frame);
		waitFor(() -> titles((ListView) content.findViewById(R.id.doc_lv)).size() == 3);
		assertEquals(Arrays.asList("读书笔记.txt", "sunset.png", "照片"), titles((ListView) content.findViewById(R.id.doc_lv)));
		assertEquals(View.GONE, content.findViewById(R.id.filter_all).getVisibility());
		waitFor(() -> menu.getAdapter().getCount() > 1);
		assertEquals(Arrays.asList("全部文档", "我的分享"), titles(menu));
		// 105 new folders in folder 0 make 3 + 105 = 108 items: a first page of 100, then 8 more
		// after the scroll.
		for (int i = 0; i < 105; i++) {
			app().createFolder("0", "folder-" + i);
		}
		// 全部文档: a new list of the first 100; a scroll to its end appends the rest
		final ListView all = (ListView) content.findViewById(R.id.doc_lv);
		menu.performItemClick(null, 1, 0);
		// The click puts a new ListView in the content frame, so the wait first checks that the
		// view has changed and then counts its rows.
		waitFor(() -> content.findViewById(R.id.doc_lv) != all
				&& titles((ListView) content.findViewById(R.id.doc_lv)).size() == 100);
		ListView list = (ListView) content.findViewById(R.id.doc_lv);
		scrollToEnd(list);
		waitFor(() -> titles(list).size() == 108);
	}

	@Test
	public void pageBetaActivityHostsTheBetaListAndItsFolders() throws Exception {
		signIn("alice", "alice123");
		choosePan();
		final PageBetaActivity host = start(PageBetaActivity.class, new Intent(app(), PageBetaActivity.class));
		final ListView list = (ListView) host.findViewById(R.id.container).findViewById(R.id.doc_lv);
		waitFor(() -> titles(list).size() == 3);
		// The tap at position 3 opens a folder, and the host's folder list then shows only
		// sunset.png.
		list.performItemClick(null, 3, 0);
		waitFor(() -> host.findViewById(R.id.folder_lv) != null
				&& titles((ListView) host.findViewById(R.id.folder_lv)).equals(Arrays.asList("sunset.png")));
	}
}
