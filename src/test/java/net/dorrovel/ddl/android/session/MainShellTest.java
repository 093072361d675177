/*
 * Checks the main tab shell: which tab activity is current after each radio button or launch
 * extra, the notice badge count, and the offline banner. unreadNotices counts an account's Person
 * and Monitor notices in one team on the stub server, the number the badge must show before
 * anything is read. connectivity changes what the host reports, sends the connectivity broadcast
 * and idles the main looper, so the shell has handled the change before the banner is checked.
 * Launching with "isNotifi" and a Team switches the current team and finishes the shells opened
 * earlier.
 */
package net.dorrovel.ddl.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.entity.Team;
import net.dorrovel.ddl.android.slidingmenu.FragmentChangeActivity;
import net.dorrovel.ddl.android.ui.input.InputActivity;
import net.dorrovel.ddl.android.ui.more.MoreActivity;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;
import net.dorrovel.ddl.android.ui.notice.NoticeActivity;
import net.dorrovel.ddl.android.ui.update.UpdateActivity;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 8: the main tab shell. */
public class MainShellTest extends ServerTest {

	/** The notices ("Person" and "Monitor") of the account in a team; all are unread until a notice list is read. */
	static int unreadNotices(String account, String team) {
		// Each notice of either type counts once when its team matches: with 3 Person and 2
		// Monitor notices in physics, the result is 5.
		int n = 0;
		for (String type : new String[] {"Person", "Monitor"}) {
			for (Data.Event e : server.notices(account, type)) {
				n += e.team.equals(team) ? 1 : 0;
			}
		}
		return n;
	}

	private MainActivity main(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private void connectivity(boolean connected) {
		// Wifi is reported as off in both cases; only the connected flag changes.
		network(connected, false);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsBadgeAndOfflineBanner() throws Exception {
		signIn("alice", "alice123");
		MainActivity main = main(null);
		assertTrue(main.getCurrentActivity() instanceof FragmentChangeActivity);
		// the badge first: the notice tab, once open, sets it from its own list
		final TextView badge = (TextView) main.findViewById(R.id.notice_number);
		// The badge is hidden until the notice count arrives, so it is awaited before its text is
		// read.
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals(String.valueOf(unreadNotices("alice", "physics")), badge.getText().toString());

		// Radios and tab classes are paired by index; the last click goes back to the documents
		// tab.
		int[] radios = {R.id.radio_button1, R.id.radio_button3, R.id.radio_button4, R.id.radio_button5, R.id.radio_button0};
		Class<?>[] tabs = {UpdateActivity.class, NoticeActivity.class, InputActivity.class, MoreActivity.class,
				FragmentChangeActivity.class};
		for (int i = 0; i < radios.length; i++) {
			main.findViewById(radios[i]).performClick();
			assertEquals(tabs[i], main.getCurrentActivity().getClass());
		}

		View banner = main.findViewById(R.id.netstatus);
		assertEquals(View.GONE, banner.getVisibility());
		connectivity(false);
		// With no connection the banner shows, and tapping it starts the wireless settings screen.
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf((Activity) main).getNextStartedActivity().getAction());
		connectivity(true);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void launchExtrasPickTheTabAndTeam() throws Exception {
		signIn("alice", "alice123");
		Intent intent = new Intent(app(), MainActivity.class);
		// Each copy of the base intent carries only its own "type" extra.
		MainActivity updates = main(new Intent(intent).putExtra("type", SwitchTeamActivity.TYPE_UPDATE));
		assertTrue(updates.getCurrentActivity() instanceof UpdateActivity);
		MainActivity notices = main(new Intent(intent).putExtra("type", SwitchTeamActivity.TYPE_NOTICE));
		assertTrue(notices.getCurrentActivity() instanceof NoticeActivity);

		// as the message notification opens it: another team, the notice tab, the other screens closed
		Team chem = new Team();
		chem.setName("chem");
		chem.setDisplayName("化学实验室");
		// "isNotifi" with a Team extra switches the current team to chem and opens the notice tab.
		MainActivity fromNotice = main(new Intent(intent).putExtra("isNotifi", true).putExtra("team", chem));
		assertTrue(fromNotice.getCurrentActivity() instanceof NoticeActivity);
		assertEquals("chem", app().getTeamCode());
		// Opening from the notification finishes the two shells started before it, but not itself.
		assertTrue(updates.isFinishing() && notices.isFinishing() && !fromNotice.isFinishing());
	}
}
