/*
 * Tests the Wi-Fi-only rule. On a connection that is not Wi-Fi, confirming a photo asks whether to
 * upload now. Waiting parks the upload in STATE_WAIT_WIFI, while uploading now turns the rule off.
 * The parked photo is sent once Wi-Fi is back and a connectivity broadcast arrives.
 */
package net.dorrovel.ddl.android.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import net.dorrovel.ddl.android.MediaRows;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.ProgressEntity;
import net.dorrovel.ddl.android.ui.input.InputActivity;
import net.dorrovel.ddl.android.ui.input.UploadActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 48: Wi-Fi only on and not on Wi-Fi: the dialog offers to wait or to upload now. */
public class WifiRuleTest extends Host {

	/** A photo confirmed under a title; the Wi-Fi dialog answered with the given button. */
	private void upload(InputActivity input, String title, int button) throws Exception {
		// Takes a photo with CameraUploadTest's helper, titles it, confirms it and answers the
		// Wi-Fi dialog. Idling the main looper then runs what the button posted.
		UploadActivity confirm = CameraUploadTest.takePhoto(input, 40, 30);
		((EditText) confirm.findViewById(R.id.upload_title)).setText(title);
		confirm.findViewById(R.id.title_right_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前不是Wi-Fi网络，是否立即上传？", shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void onMobileTheUserWaitsForWifiOrUploadsNow() throws Exception {
		MediaRows.install();
		signIn("alice", "alice123");
		network(true, false);
		assertTrue(app().isWifiUpload());
		InputActivity input = inputTab();

		upload(input, "等Wi-Fi", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> AppContext.taskList.size() == 1);
		assertEquals(ProgressEntity.STATE_WAIT_WIFI, AppContext.taskList.get(0).getState());
		// A connectivity broadcast while still off Wi-Fi leaves the rule on and the photo waiting.
		app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		assertTrue(app().isWifiUpload());

		upload(input, "马上传", DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> server.findByTitle("physics", "马上传.jpg") != null);
		// Uploading now switches the Wi-Fi-only setting off, yet the parked photo is still not
		// sent.
		assertFalse(app().isWifiUpload());
		assertNull(server.findByTitle("physics", "等Wi-Fi.jpg"));

		network(true, true);
		// On Wi-Fi the broadcast starts the parked photo, and the queue drains.
		app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		waitFor(() -> AppContext.taskList.isEmpty());
		assertNotNull(server.findByTitle("physics", "等Wi-Fi.jpg"));
	}
}
