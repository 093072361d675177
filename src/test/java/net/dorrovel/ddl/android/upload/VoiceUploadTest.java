/*
 * Follows a voice memo from the Input tab's record button, through the confirm screen, to the
 * server. Each screen is built by hand from the intent the previous one started. The test writes
 * the memo's bytes into the recorder's output file itself, and registers that file with
 * ShadowMediaPlayer before playback.
 */
package net.dorrovel.ddl.android.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.ui.input.AudioInputActivity;
import net.dorrovel.ddl.android.ui.input.InputActivity;
import net.dorrovel.ddl.android.ui.input.UploadActivity;
import net.dorrovel.ddl.android.utils.AmrMediaRecord;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Job 42: a voice memo recorded, played back on the confirm screen and uploaded as audio. */
public class VoiceUploadTest extends Host {

	/** The file the app handed to the recorder (the microphone's output goes there). */
	private static File recording(AudioInputActivity recorder) {
		// Reads the activity's private mRecord by reflection and asks the shadow MediaRecorder for
		// the output path the app set on it.
		AmrMediaRecord record = ReflectionHelpers.getField(recorder, "mRecord");
		return new File(shadowOf(record.getMediaRecorder()).getOutputPath());
	}

	@Test
	public void memoIsRecordedPlayedAndUploaded() throws Exception {
		signIn("alice", "alice123");
		network(true, true);
		InputActivity input = inputTab();
		input.findViewById(R.id.input_record).performClick();
		AudioInputActivity recorder = Robolectric.buildActivity(AudioInputActivity.class,
				shadowOf(input).getNextStartedActivity()).setup().get();
		TextView record = (TextView) recorder.findViewById(R.id.record_btn);

		// stopped at once: too short, dropped
		record.performClick();
		// The first click starts recording and switches the button to its stop label. Stopping at
		// once gives the too-short toast and starts no screen.
		assertEquals("停止录音", record.getText().toString());
		record.performClick();
		assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(recorder).getNextStartedActivity());

		// the microphone's output (the host's part) lands in the recorder's file for over a second
		record.performClick();
		// These bytes go into the recording and must reach the server unchanged.
		byte[] sound = "#!AMR\n voice memo".getBytes(StandardCharsets.US_ASCII);
		FileOutputStream out = new FileOutputStream(recording(recorder));
		out.write(sound);
		out.close();
		// Waits past one second so the memo is long enough. The confirm screen then shows a length
		// of 1 second.
		Thread.sleep(1100);
		record.performClick();
		Intent next = shadowOf(recorder).getNextStartedActivity();
		// Stopping a long enough memo finishes the recorder and starts the confirm screen. That
		// screen gets the file's path as the "output" extra and a default title starting with
		// VOICE_.
		assertTrue(recorder.isFinishing());
		UploadActivity confirm = Robolectric.buildActivity(UploadActivity.class, next).setup().get();
		String path = next.getStringExtra("output");
		assertEquals("1\"", ((TextView) confirm.findViewById(R.id.voice_time)).getText().toString());
		String title = ((EditText) confirm.findViewById(R.id.upload_title)).getText().toString();
		assertTrue(title.startsWith("VOICE_"));

		// played back from the confirm screen, then stopped
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The file was registered with a 1000 ms duration so the shadow player can play it.
		// Tapping upload_icon starts the voice_play animation, and tapping again stops it.
		ImageView playing = (ImageView) confirm.findViewById(R.id.voice_play);
		confirm.findViewById(R.id.upload_icon).performClick();
		assertTrue(((AnimationDrawable) playing.getDrawable()).isRunning());
		confirm.findViewById(R.id.upload_icon).performClick();
		assertFalse(playing.getDrawable() instanceof AnimationDrawable);

		confirm.findViewById(R.id.title_right_btn).performClick();
		// Confirming uploads the memo under its title plus ".amr".
		waitFor(() -> server.findByTitle("physics", title + ".amr") != null);
		Data.Res res = server.findByTitle("physics", title + ".amr");
		assertArrayEquals(sound, res.bytes);
		waitFor(() -> AppContext.taskList.isEmpty());
		// The finished entry has type "audio", and the local recording is deleted after the
		// upload.
		assertEquals("audio", AppContext.performTaskList.get(0).getType());
		assertFalse(new File(path).exists());
		// Runs anything still posted to the main looper before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
