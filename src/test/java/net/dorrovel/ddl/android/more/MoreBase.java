package net.dorrovel.ddl.android.more;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.entity.Team;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the More tab tests: the main tabs, their screens, dialogs, lists and the host's parts. */
abstract class MoreBase extends ServerTest {

	MainActivity main(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	MainActivity main() {
		return main(new Intent(app(), MainActivity.class));
	}

	/** Clicks the tab's radio button and returns the screen it shows. */
	Activity tab(MainActivity main, int radio) {
		main.findViewById(radio).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getCurrentActivity();
	}

	/** The More tab of newly started main tabs. */
	Activity more() {
		return tab(main(), R.id.radio_button5);
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Clicks the view and lets the main thread handle it (dialog buttons post their click). */
	static void click(android.view.View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the next alert dialog shown after the given one. */
	AlertDialog nextAlert(final AlertDialog before) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The team list a screen opened (intent), once loaded. */
	SwitchTeamActivity teams(Intent intent) throws Exception {
		final SwitchTeamActivity teams = start(SwitchTeamActivity.class, intent);
		final ListView lv = (ListView) teams.findViewById(R.id.doc_lv);
		waitFor(() -> lv.getAdapter().getCount() > 2);
		return teams;
	}

	/** Taps the team of that code in the list (list positions are one ahead of the teams). */
	void pick(SwitchTeamActivity teams, String code) {
		ListView lv = (ListView) teams.findViewById(R.id.doc_lv);
		for (int i = 1; i < lv.getAdapter().getCount(); i++) {
			if (code.equals(((Team) lv.getAdapter().getItem(i)).getName())) {
				lv.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no team " + code);
	}

	/** Chooses the personal "<account>_pan" entry from More's team list; returns the main tabs it restarts. */
	MainActivity choosePan() throws Exception {
		Activity more = more();
		more.findViewById(R.id.more_switch).performClick();
		SwitchTeamActivity teams = teams(nextStarted(more));
		pick(teams, app().getAccount() + "_pan");
		return main(nextStarted(teams));
	}

	/** Titles of a document or tag list, in order; the adapters take list positions (1..size, under the header). */
	static List<String> titles(ListView lv) {
		List<String> out = new ArrayList<String>();
		Adapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		for (int i = 1; i <= rows.getCount(); i++) {
			Object o = rows.getItem(i);
			out.add(o instanceof Document ? ((Document) o).getTitle() : ((Tag) o).getTitle());
		}
		return out;
	}

	/** waitFor with the clock moving, for screens whose animation loops (the choreographer paused). */
	void run(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** The host reports a connectivity change. */
	void connectivity(boolean connected, boolean wifi) {
		network(connected, wifi);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
