package net.dorrovel.ddl.android.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.adapter.GroupListAdapter;
import net.dorrovel.ddl.android.slidingmenu.FragmentChangeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the social tests: the main tabs, the Documents tab's list and its rows' options. */
public abstract class SocialBase extends ServerTest {
	protected MainActivity main;
	protected FragmentChangeActivity docs;

	/** Signs alice in, opens the main tabs (Documents first) and waits for the document list. */
	protected ListView openDocuments() throws Exception {
		signIn("alice", "alice123");
		return openMain();
	}

	/** Opens the main tabs of the signed-in user (Documents first) and waits for the document list. */
	protected ListView openMain() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		docs = (FragmentChangeActivity) main.getCurrentActivity();
		return waitForList(docs);
	}

	/** The document list now in the Documents tab, once it has rows. */
	protected ListView waitForList(final FragmentChangeActivity a) throws Exception {
		waitFor(() -> {
			ListView lv = (ListView) a.findViewById(R.id.content_frame).findViewById(R.id.doc_lv);
			return lv != null && rows(lv).getCount() > 0;
		});
		return (ListView) a.findViewById(R.id.content_frame).findViewById(R.id.doc_lv);
	}

	protected static GroupListAdapter rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		return (GroupListAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	/** Titles of the rows, in order. */
	protected static List<String> titles(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (int i = 1; i <= rows(lv).getCount(); i++) {
			out.add(rows(lv).getItem(i).getTitle());
		}
		return out;
	}

	/** Taps the options area of the row with that title and returns the popup. */
	protected Dialog tapOptions(ListView lv, String title) {
		int pos = titles(lv).indexOf(title) + lv.getHeaderViewsCount();
		lv.setSelection(pos);
		idle();
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		row.findViewById(R.id.options_lay).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Starts the activity the intent names, as the system would for that intent. */
	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
