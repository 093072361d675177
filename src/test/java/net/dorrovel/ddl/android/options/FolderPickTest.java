/*
 * Tests PageFolderOperActivity when FileUploadActivity uses it to choose the upload folder, and
 * PageFolderActivity when it is started directly with a Document extra. Each picker is built from
 * the intent the upload screen started, and its result is handed back to the upload screen through
 * receiveResult on its shadow. into taps a folder row, then waits until the title names that
 * folder and its row has left the list; that is how the tests know the next level has loaded.
 */
package net.dorrovel.ddl.android.options;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.input.FileUploadActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderOperActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 24 (PageFolderOperActivity as the upload target chooser) and 27 (PageFolderActivity on its own). */
public class FolderPickTest extends OptionsBase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * positionOf below zero means the row is absent; waiting for the row first makes sure the tap
	 * lands on loaded rows.
	 */
	private void into(Activity a, String folder) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.folder_lv);
		waitFor(() -> positionOf(lv, folder) > 0);
		tapRow(lv, folder);
		waitFor(() -> text(a, R.id.title_text).equals(folder) && positionOf(lv, folder) < 0);
	}

	@Test
	public void chooseTheUploadFolder() throws Exception {
		signIn("alice", "alice123");
		FileUploadActivity upload = Robolectric.buildActivity(FileUploadActivity.class).setup().get();
		// With no earlier pick, the target is the team root, shown by the team's name.
		assertEquals("物理课题组", text(upload, R.id.btn_location));

		// a cancelled pick keeps the target
		upload.findViewById(R.id.btn_location).performClick();
		Intent first = nextStarted(upload);
		PageFolderOperActivity picker = Robolectric.buildActivity(PageFolderOperActivity.class, parcelled(first)).setup().get();
		into(picker, "实验数据");
		// Cancel finishes the picker with RESULT_CANCELED, so the upload screen keeps its target.
		picker.findViewById(R.id.folder_cancle).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

		upload.findViewById(R.id.btn_location).performClick();
		Intent second = nextStarted(upload);
		picker = Robolectric.buildActivity(PageFolderOperActivity.class, parcelled(second)).setup().get();
		// When choosing an upload folder, the option button reads the selected string.
		assertEquals(upload.getString(R.string.selected), text(picker, R.id.folder_option));
		into(picker, "实验数据");
		into(picker, "原始数据");
		picker.findViewById(R.id.folder_option).performClick();
		ShadowActivity result = shadowOf(picker);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		// The result carries the chosen folder's rid under folderId; once the upload screen
		// receives it, it shows that folder's title.
		assertEquals(server.findByTitle("physics", "原始数据").rid, result.getResultIntent().getStringExtra("folderId"));
		shadowOf(upload).receiveResult(second, result.getResultCode(), parcelled(result.getResultIntent()));
		assertEquals("原始数据", text(upload, R.id.btn_location));

		// the chooser reopens where the last pick was
		upload.findViewById(R.id.btn_location).performClick();
		picker = Robolectric.buildActivity(PageFolderOperActivity.class, parcelled(nextStarted(upload))).setup().get();
		assertEquals("物理课题组/实验数据/原始数据", text(picker, R.id.folder_path));
		// Up from the last pick lists only 实验数据's subfolder, 原始数据.
		picker.findViewById(R.id.folder_up).performClick();
		ListView rows = (ListView) picker.findViewById(R.id.folder_lv);
		waitFor(() -> titles(rows).equals("原始数据|"));
	}

	@Test
	public void folderScreenStartedByTheHost() throws Exception {
		signIn("alice", "alice123");
		// The Document needs only a title and the server rid for the screen to list that folder.
		Document folder = new Document();
		folder.setTitle("实验数据");
		folder.setrId(server.findByTitle("physics", "实验数据").rid);
		PageFolderActivity screen = Robolectric.buildActivity(PageFolderActivity.class,
				new Intent(app(), PageFolderActivity.class).putExtra("doc", folder)).setup().get();
		ListView rows = (ListView) screen.findViewById(R.id.folder_lv);
		waitFor(() -> titles(rows).equals("原始数据|report.pdf|waveform.png|"));
		into(screen, "原始数据");
		assertEquals("run-001.txt|", titles(rows));
		// Inside a subfolder, title_left goes up one level within the same screen; at the top
		// level, folder_up finishes the screen.
		screen.findViewById(R.id.title_left).performClick();
		waitFor(() -> titles(rows).equals("原始数据|report.pdf|waveform.png|"));
		assertEquals("实验数据", text(screen, R.id.folder_path));

		// its rows have the options popup; a delete there drops the row
		assertEquals(View.VISIBLE, row(rows, "waveform.png").findViewById(R.id.options_icon).getVisibility());
		String wave = server.findByTitle("physics", "waveform.png").rid;
		tapOptions(rows, "waveform.png").findViewById(R.id.options_dele).performClick();
		confirm();
		// A confirmed delete drops the row from this list, and the server marks the resource
		// deleted.
		waitFor(() -> titles(rows).equals("原始数据|report.pdf|"));
		assertTrue(server.resource(wave).deleted);

		screen.findViewById(R.id.folder_up).performClick();
		assertTrue(screen.isFinishing());
	}
}
