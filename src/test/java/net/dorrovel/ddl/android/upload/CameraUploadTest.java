/*
 * Tests the camera entry of the Input tab without a camera app. takePhoto taps the entry and
 * resolves the EXTRA_OUTPUT uri of the queued intent to a file. It writes a w x h photo there and
 * answers RESULT_OK, so the Input tab starts UploadActivity for confirmation. The first test
 * covers the default title, title validation, the switch that decides shrinking, the upload and
 * the deletion of the local photo, then leaving a second photo with Back. The second test delivers
 * the camera result to an InputActivity rebuilt from saved state.
 */
package net.dorrovel.ddl.android.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import net.dorrovel.ddl.android.MediaRows;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.input.InputActivity;
import net.dorrovel.ddl.android.ui.input.UploadActivity;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 41: a photo from the camera, confirmed and uploaded; Back offers to delete it. */
public class CameraUploadTest extends Host {

	/** Taps the camera entry; the camera app (the host) saves a w x h photo and returns OK. */
	static UploadActivity takePhoto(InputActivity input, int w, int h) throws Exception {
		input.findViewById(R.id.input_camera).performClick();
		Intent camera = shadowOf(input).getNextStartedActivity();
		// The camera intent carries a MediaStore content uri; Host.file resolves it through the
		// DATA column so the photo is written where the app will read it.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		MediaRows.photo(file(output), w, h);
		// Answering with RESULT_OK and no data makes the Input tab start the confirm screen; its
		// class name is checked before the screen is built.
		answer(input, camera, Activity.RESULT_OK, null);
		Intent confirm = shadowOf(input).getNextStartedActivity();
		assertEquals(UploadActivity.class.getName(), confirm.getComponent().getClassName());
		return Robolectric.buildActivity(UploadActivity.class, confirm).setup().get();
	}

	@Test
	public void photoIsConfirmedShrunkAndUploaded() throws Exception {
		MediaRows.install();
		signIn("alice", "alice123");
		network(true, true);
		InputActivity input = inputTab();
		UploadActivity confirm = takePhoto(input, 1600, 1200);
		File photo = new File(confirm.getIntent().getStringExtra("output"));
		EditText title = (EditText) confirm.findViewById(R.id.upload_title);
		// Before any input, the confirm screen shows a default title starting with IMG_ and a size
		// ending in KB.
		assertTrue(title.getText().toString().startsWith("IMG_"));
		assertTrue(((TextView) confirm.findViewById(R.id.upload_size)).getText().toString().endsWith("KB"));

		// switched off, the photo is shrunk to 800 px before the upload (and the choice is kept)
		CompoundButton thumb = (CompoundButton) confirm.findViewById(R.id.upload_switch);
		// The switch starts checked, and the first child of its parent is the label 上传原图; after
		// one click the stored setting reads false.
		assertTrue(thumb.isChecked());
		assertEquals("上传原图", ((TextView) ((ViewGroup) thumb.getParent()).getChildAt(0)).getText().toString());
		thumb.performClick();
		assertFalse(app().isThumbnail());

		// A title of only spaces is rejected with a toast; the second attempt with 样品照片 is stored
		// on the server as 样品照片.jpg.
		title.setText("  ");
		confirm.findViewById(R.id.title_right_btn).performClick();
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		title.setText("样品照片");
		confirm.findViewById(R.id.title_right_btn).performClick();
		waitFor(() -> server.findByTitle("physics", "样品照片.jpg") != null);
		Data.Res res = server.findByTitle("physics", "样品照片.jpg");
		// inJustDecodeBounds reads only the dimensions of the uploaded bytes: the 1600 x 1200
		// photo shrunk to 800 px wide gives 800 x 600, keeping the 4:3 ratio.
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(res.bytes, 0, res.bytes.length, size);
		assertEquals(800, size.outWidth);
		assertEquals(600, size.outHeight);
		// After the upload the local photo file is gone and the confirm screen is closing.
		assertFalse(photo.exists());
		assertTrue(confirm.isFinishing());

		// a second photo, left with Back: the user confirms and the photo is deleted
		UploadActivity second = takePhoto(input, 320, 240);
		File secondPhoto = new File(second.getIntent().getStringExtra("output"));
		// The switch turned off for the first photo is still off on this new confirm screen.
		assertFalse(((CompoundButton) second.findViewById(R.id.upload_switch)).isChecked());
		// title_left acts as Back and asks in an AlertDialog. The positive button leads to the
		// deletion, and the main looper is idled so the posted work runs before the file is
		// checked.
		second.findViewById(R.id.title_left).performClick();
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(secondPhoto.exists());
		assertTrue(second.isFinishing());
	}

	@Test
	public void aPhotoTakenWhileTheAppWasKilledGoesToTheConfirmScreen() throws Exception {
		MediaRows.install();
		signIn("alice", "alice123");
		// The controller is kept so the state of this same InputActivity can be saved after the
		// camera intent is queued.
		ActivityController<InputActivity> shown = Robolectric.buildActivity(InputActivity.class).setup();
		shown.get().findViewById(R.id.input_camera).performClick();
		Intent camera = shadowOf(shown.get()).getNextStartedActivity();
		MediaRows.photo(file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 320, 240);
		// the process is killed while the camera is in front; the screen comes back from its saved state
		Bundle saved = new Bundle();
		// The state is saved and a fresh InputActivity is built only from that bundle, as after a
		// process death. The camera result then goes to the new instance, which still starts
		// UploadActivity.
		shown.saveInstanceState(saved);
		InputActivity input = Robolectric.buildActivity(InputActivity.class).setup(saved).get();
		answer(input, camera, Activity.RESULT_OK, null);
		assertEquals(UploadActivity.class.getName(), shadowOf(input).getNextStartedActivity().getComponent().getClassName());
	}
}
