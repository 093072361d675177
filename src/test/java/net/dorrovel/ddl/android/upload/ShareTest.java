/*
 * Tests images shared into the app from another app. share checks that the system resolves the
 * intent to ShareActivity, runs it and returns the intent it starts next, or null when it starts
 * nothing. Signed in, the next screen is the team picker, which opens the folder picker, and the
 * upload lands in the chosen team. Signed out, the login screen comes first and carries the image
 * paths on to the team picker. A lone non-image is refused with a toast, and non-images are
 * dropped from a multiple share.
 */
package net.dorrovel.ddl.android.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrovel.ddl.android.LoginActivity;
import net.dorrovel.ddl.android.MediaRows;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ShareActivity;
import net.dorrovel.ddl.android.entity.Team;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 45: images shared from another app are uploaded into a team the user picks. */
public class ShareTest extends Host {

	/** Another app shares through the system chooser: the activity that answers the intent. */
	private Intent share(Intent intent) {
		// queryIntentActivities matches the intent against the declared intent filters, so the
		// first match must be ShareActivity.
		List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(intent, 0);
		assertEquals(ShareActivity.class.getName(), found.get(0).activityInfo.name);
		// ShareActivity finishes at once and leaves the work to the screen it starts.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		assertTrue(share.isFinishing());
		return shadowOf(share).getNextStartedActivity();
	}

	@Test
	public void sharedPhotoGoesToThePickedTeam() throws Exception {
		MediaRows.install();
		File photo = MediaRows.photo(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/p1.jpg"), 64, 48);
		Uri uri = MediaRows.add(photo, "b1", "Camera", 100);
		signIn("alice", "alice123");
		network(true, true);
		Intent next = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
		// The content uri is turned back into the file path and passed on in the path extra.
		assertEquals(Arrays.asList(photo.getPath()), next.getStringArrayListExtra("path"));

		SwitchTeamActivity teams = Robolectric.buildActivity(SwitchTeamActivity.class, next).setup().get();
		assertEquals("选择团队", ((TextView) teams.findViewById(R.id.title_text)).getText().toString());
		final ListView list = (ListView) teams.findViewById(R.id.doc_lv);
		// A one-element array lets the lambda hand the found position out.
		final int[] chem = new int[1];
		waitFor(() -> {
			// Position 0 is skipped, and a row counts only once it has a child view, so tapRow can
			// find it.
			for (int i = 1; i < list.getCount(); i++) {
				if (list.getChildAt(i) != null && "化学实验室".equals(((Team) list.getItemAtPosition(i)).getDisplayName())) {
					chem[0] = i;
					return true;
				}
			}
			return false;
		});
		tapRow(list, chem[0]);
		// pickFolder without titles taps the option button on the picker's first level.
		pickFolder(teams);
		assertTrue(teams.isFinishing());
		waitFor(() -> server.findByTitle("chem", "p1.jpg") != null);
		// Only the chem team receives the photo; physics has no p1.jpg.
		assertNull(server.findByTitle("physics", "p1.jpg"));
	}

	@Test
	public void signedOutShareSignsInFirst() throws Exception {
		// a.png and b b.jpg are real images; notes.txt is only named, never written.
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		File a = MediaRows.photo(new File(dir, "a.png"), 20, 20);
		File b = MediaRows.photo(new File(dir, "b b.jpg"), 20, 20);
		File text = new File(dir, "notes.txt");
		// one non-image alone is refused
		assertNull(share(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text))));
		assertEquals("图片格式错误", ShadowToast.getTextOfLatestToast());

		// notes.txt sits between the two images, and only a and b come through, in their order.
		// The path of b keeps its space even though Uri.fromFile encodes it.
		ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(text), Uri.fromFile(b)));
		Intent next = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		// Signed out, the share goes to LoginActivity first and the paths travel with it.
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Arrays.asList(a.getPath(), b.getPath()), next.getStringArrayListExtra("path"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		((EditText) login.findViewById(R.id.login_account)).setText("alice");
		((EditText) login.findViewById(R.id.login_pass)).setText("wrong");
		// The toast count before the click lets the test wait for a new toast and then see that
		// the login screen stays open.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.login).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertTrue(!login.isFinishing());
		((EditText) login.findViewById(R.id.login_pass)).setText("alice123");
		login.findViewById(R.id.login).performClick();
		// With the right password, the login screen starts the team picker and passes the same
		// paths on.
		Intent teams = nextStarted(login);
		assertEquals(SwitchTeamActivity.class.getName(), teams.getComponent().getClassName());
		assertEquals(Arrays.asList(a.getPath(), b.getPath()), teams.getStringArrayListExtra("path"));
	}
}
