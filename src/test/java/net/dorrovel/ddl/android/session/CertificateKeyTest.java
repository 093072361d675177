/*
 * Checks how an encrypted .dsf document is unlocked. Tapping it in the document list opens a key
 * dialog; enterKey types into the dialog's et_filepath field, presses the positive button and
 * idles the main looper so the dialog handles the press. The first test walks through two wrong
 * keys, the certificate being dropped and loaded again, and then the right key, after which the
 * reader receives a decrypted file. The second test calls AppClient's certificate methods
 * directly. Each test signs in and calls AppClient.loadCertificate before checking
 * AppContext.certificateEncrypt or getCertificate.
 */
package net.dorrovel.ddl.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ServerTest;
import net.dorrovel.ddl.android.adapter.GroupListAdapter;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.utils.RSA.AESHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: unlocking an encrypted .dsf document with the certificate password. */
public class CertificateKeyTest extends ServerTest {

	/** Opens the documents tab and taps the row with the title. */
	private void tapDocument(String title) throws Exception {
		// Builds the main tab shell and takes the document list from its current tab activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.getCurrentActivity().findViewById(R.id.content_frame).findViewById(R.id.doc_lv);
		final GroupListAdapter rows = (GroupListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Waits for more than one row so the title search does not run on a list that has not
		// loaded yet.
		waitFor(() -> rows.getCount() > 1);
		for (int position = 1; position <= rows.getCount(); position++) {
			if (rows.getItem(position).getTitle().equals(title)) {
				// Rows start at adapter index 1 here, and that index is passed as the click
				// position with no view.
				list.performItemClick(null, position, 0);
				return;
			}
		}
		// A title that is not listed fails the test here, rather than later at a missing dialog.
		throw new AssertionError(title + " not listed");
	}

	private void enterKey(AlertDialog dialog, String key) {
		((EditText) dialog.findViewById(R.id.et_filepath)).setText(key);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wrongKeyAsksAgainThenTheRightKeyOpensTheDecryptedFile() throws Exception {
		signIn("alice", "alice123");
		AppClient.loadCertificate();
		hostWithTextReader();
		tapDocument("secret.txt.dsf");
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// notify_wrong is the dialog's line for the wrong-key text.
		final TextView notice = (TextView) dialog.findViewById(R.id.notify_wrong);
		final String wrong = app().getString(R.string.key_wrong);

		enterKey(dialog, "alice-wrong");
		assertEquals(wrong, notice.getText().toString());
		// After one wrong key the dialog's window is still attached, so the dialog is still shown.
		assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
		// the second failure drops the certificate, loads it again (after 5 s) and retries the key
		enterKey(dialog, "still-wrong");
		// The two waits run in order: first for the certificate to be dropped, then for it to be
		// loaded again with the wrong-key text shown.
		waitFor(() -> AppContext.certificateEncrypt == null);
		waitFor(() -> AppContext.certificateEncrypt != null && wrong.equals(notice.getText().toString()));
		assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
		// No wrong key is kept as the AES key.
		assertNull(AppContext.getAESKey());

		enterKey(dialog, "alice-cert");
		Intent view = nextStartedByApp();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("绝密：样品 A-7 的临界温度为 38.5 K。\n",
				new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
		// The right key closes the dialog and is kept as the AES key.
		assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
		assertEquals("alice-cert", AppContext.getAESKey());
	}

	@Test
	public void certificateRules() throws Exception {
		// bob has no certificate: nothing to decrypt
		signIn("bob", "bob123");
		AppClient.loadCertificate();
		assertNull(AppContext.certificateEncrypt);
		// Without a certificate, decryption fails for any password, here bob's login password.
		assertFalse(AppClient.decryptCertificate("bob123"));

		// alice's certificate opens with her certificate password only
		signIn("alice", "alice123");
		AppClient.loadCertificate();
		// The login password does not decrypt alice's certificate and leaves the private key
		// unset.
		assertNull(AESHelper.decrypt("alice123", AppContext.certificateEncrypt));
		assertFalse(AppClient.decryptCertificate("alice123"));
		assertNull(AppContext.getCertificate().getPriKey());
		// The certificate password yields the RSA key XML, and decryptCertificate with it sets the
		// private key.
		assertTrue(AESHelper.decrypt("alice-cert", AppContext.certificateEncrypt).startsWith("<RSAKeyValue>"));
		assertTrue(AppClient.decryptCertificate("alice-cert"));
		assertNotNull(AppContext.getCertificate().getPriKey());

		// a kept key unlocks the certificate when it loads; a stale one is dropped
		AppContext.setAESKey("alice-cert");
		AppClient.loadCertificate();
		// With a kept AES key, loadCertificate sets the private key without a separate
		// decryptCertificate call.
		assertNotNull(AppContext.getCertificate().getPriKey());
		assertTrue(AppContext.verfiyCertificate());
		AppContext.setAESKey("old-password");
		AppClient.loadCertificate();
		// A kept key that no longer decrypts is cleared, and verification then fails.
		assertNull(AppContext.getAESKey());
		assertFalse(AppContext.verfiyCertificate());
	}
}
