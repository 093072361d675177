package net.dorrovel.ddl.android.options;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.adapter.GroupListAdapter;
import net.dorrovel.ddl.android.slidingmenu.FragmentChangeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the options tests: the Documents tab's list and its rows as a user sees them. */
public abstract class OptionsBase extends ServerTest {
	protected FragmentChangeActivity docs;

	/** Signs alice in and opens the Documents tab; waits for the document list of all documents. */
	protected ListView openDocuments() throws Exception {
		signIn("alice", "alice123");
		docs = Robolectric.buildActivity(FragmentChangeActivity.class).setup().get();
		return contentList();
	}

	/** The list of the Documents tab's current page, once it has rows. */
	protected ListView contentList() throws Exception {
		idle();
		final ListView lv = (ListView) docs.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()
				.findViewById(R.id.doc_lv);
		waitFor(() -> lv.getAdapter().getCount() > 2);
		return lv;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static GroupListAdapter rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		return (GroupListAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	/** Titles of a GroupListAdapter list, in order. */
	protected static String titles(ListView lv) {
		StringBuilder sb = new StringBuilder();
		GroupListAdapter a = rows(lv);
		for (int i = 1; i <= a.getCount(); i++) {
			sb.append(a.getItem(i).getTitle()).append("|");
		}
		return sb.toString();
	}

	/** List position (headers counted) of the row with that title, or -1. */
	protected static int positionOf(ListView lv, String title) {
		GroupListAdapter a = rows(lv);
		for (int i = 1; i <= a.getCount(); i++) {
			if (a.getItem(i).getTitle().equals(title)) {
				return i - 1 + lv.getHeaderViewsCount();
			}
		}
		return -1;
	}

	/** The laid-out row view of that title (the list scrolls to it first). */
	protected static View row(ListView lv, String title) {
		int pos = positionOf(lv, title);
		lv.setSelection(pos);
		idle();
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	/** Taps a row as a user does. */
	protected static void tapRow(ListView lv, String title) {
		View v = row(lv, title);
		lv.performItemClick(v, positionOf(lv, title), 0);
		idle();
	}

	/** Taps a row's options area; returns the dialog it opened (the popup, or the "more" list). */
	protected static Dialog tapOptions(ListView lv, String title) {
		row(lv, title).findViewById(R.id.options_lay).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Opens a row's "more" list: from the popup's "more" button, or at once for a folder. */
	protected static Dialog more(ListView lv, String title) {
		Dialog d = tapOptions(lv, title);
		if (d.findViewById(R.id.options_more) != null) {
			d.findViewById(R.id.options_more).performClick();
			idle();
			d = ShadowDialog.getLatestDialog();
		}
		return d;
	}

	/** Taps item i of the "more" list dialog. */
	protected static void tapMore(Dialog more, int i) {
		ListView lv = (ListView) more.findViewById(R.id.dia_lv);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		idle();
	}

	/** Taps a plain list (no headers) item by position. */
	protected static void tapItem(AdapterView<?> lv, int i) {
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		idle();
	}

	/** Types into the latest alert dialog's text field and presses its button (BUTTON_POSITIVE etc.). */
	protected static AlertDialog answer(String text, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			((EditText) d.findViewById(R.id.et_filepath)).setText(text);
		}
		d.getButton(button).performClick();
		idle();
		return d;
	}

	protected static AlertDialog confirm() {
		return answer(null, DialogInterface.BUTTON_POSITIVE);
	}

	/** The intent as the receiving activity gets it from the system: written to a parcel and read back. */
	protected static Intent parcelled(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
