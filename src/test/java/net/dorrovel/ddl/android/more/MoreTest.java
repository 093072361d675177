/*
 * Drives the More tab under Robolectric against the test server. Each test signs in, opens the
 * main activity and clicks its fifth radio button, then reads views, dialogs and the services
 * started or stopped. The tests cover the account row and the new-version dot, the About screen,
 * clearing the cached lists, and the push switch.
 */
package net.dorrovel.ddl.android.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.service.PushService;
import net.dorrovel.ddl.android.ui.more.AboutActivity;
import net.dorrovel.ddl.android.utils.UpdateManger;

import org.junit.Test;

public class MoreTest extends MoreBase {

	@Test
	public void moreScreenShowsTheAccountNoDotAndTheIdleBackup() throws Exception {
		signIn("alice", "alice123");
		MainActivity main = main();
		// Waits until the start-up check has moved UpdateManger.updateState away from -1, so the
		// dot is read after the check rather than before it.
		waitFor(() -> UpdateManger.updateState != -1);
		Activity more = tab(main, R.id.radio_button5);
		assertEquals("alice", text(more, R.id.more_account));
		assertEquals(View.GONE, more.findViewById(R.id.version_new).getVisibility());
		assertEquals("", text(more, R.id.backup_state));
		// the agent probe of the main tabs (AppClient.plumbAgent) keeps the agent row hidden
		assertEquals(View.GONE, more.findViewById(R.id.more_agent_list).getVisibility());
	}

	@Test
	public void newVersionDotAfterTheCheckAtStart() throws Exception {
		// 1.1.0 is set before sign-in, so the check at start sees it as newer than the installed
		// 1.0.0 that the About screen shows.
		server.setVersion("1.1.0", null, "", false);
		signIn("alice", "alice123");
		MainActivity main = main();
		waitFor(UpdateManger::isUpdate);
		assertEquals(View.VISIBLE, tab(main, R.id.radio_button5).findViewById(R.id.version_new).getVisibility());
	}

	@Test
	public void aboutOpensFromMoreWithTheVersion() throws Exception {
		signIn("alice", "alice123");
		Activity more = more();
		more.findViewById(R.id.more_about).performClick();
		// The click only starts an intent; the About screen is then built from that same intent so
		// its version text can be read.
		Intent intent = nextStarted(more);
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("版本 1.0.0", text(start(AboutActivity.class, intent), R.id.version));
	}

	@Test
	public void clearCacheDeletesTheCachedListsOnly() throws Exception {
		signIn("alice", "alice123");
		MainActivity main = main();
		// Opening the Updates and Notices tabs makes them load their lists and write the caches
		// that the wait below looks for.
		tab(main, R.id.radio_button1);
		tab(main, R.id.radio_button3);
		final File files = app().getFilesDir();
		waitFor(() -> cached(files, "alice_document") && cached(files, "alice_teamupdate")
				&& cached(files, "alice_myMessage"));
		tab(main, R.id.radio_button5).findViewById(R.id.more_clean).performClick();
		AlertDialog confirm = nextAlert(null);
		assertEquals("确定清除缓存数据", shadowOf(confirm).getTitle().toString());
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(cached(files, "alice_document"));
		assertFalse(cached(files, "alice_teamupdate"));
		assertFalse(cached(files, "alice_myMessage"));
		// the stored sign-in stays
		assertTrue(cached(files, "loginInfo"));
	}

	/**
	 * True when any file in dir starts with prefix, so a cache file matches whatever follows its
	 * account and list name, e.g. a name beginning alice_document.
	 */
	static boolean cached(File dir, String prefix) {
		for (String name : dir.list()) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pushSwitchStopsAndStartsTheService() throws Exception {
		signIn("alice", "alice123");
		MainActivity main = main();
		// Opening the main screen starts PushService; reading it here removes it from the shadow's
		// queue, so the check after the second click sees only the restart.
		assertEquals(PushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		CheckBox push = (CheckBox) tab(main, R.id.radio_button5).findViewById(R.id.more_notify);
		assertTrue(push.isChecked());
		push.performClick();
		assertEquals(PushService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		// The app's stored push setting follows the box as well as the service.
		assertFalse(app().isPush());
		push.performClick();
		assertEquals(PushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertTrue(app().isPush());
	}
}
