/*
 * Tests exporting a team file to device storage from the document list's "more" entry. It covers
 * the folder browser this opens, making a local folder, the three ways a name clash is settled,
 * and the notice shown when offline. exportScreen taps the entry, checks the intent the app
 * started, and builds PageExportActivity from a parcelled copy of it. The fields lv and shown
 * carry the document list and the latest export screen across calls within one test.
 */
package net.dorrovel.ddl.android.options;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.page.PageExportActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 21: export a file to device storage, from the row's "more" list. */
public class ExportTest extends OptionsBase {
	private ListView lv;
	/**
	 * The latest export screen, kept so that a finished one can be taken through pause, stop and
	 * destroy before the next one is built.
	 */
	private ActivityController<PageExportActivity> shown;

	/** more → 导出 on the file: the export screen the app starts, at the folder it opens on. */
	private PageExportActivity exportScreen(String title) throws Exception {
		tapMore(more(lv, title), 0);
		Intent intent = nextStartedByApp();
		assertEquals(PageExportActivity.class.getName(), intent.getComponent().getClassName());
		// Only a finishing screen is torn down; shown is null on a test's first call, and the
		// short-circuit skips it.
		if (shown != null && shown.get().isFinishing()) {
			shown.pause().stop().destroy();
		}
		shown = Robolectric.buildActivity(PageExportActivity.class, parcelled(intent)).setup();
		idle();
		return shown.get();
	}

	private static String folderOf(PageExportActivity ex) {
		return ((TextView) ex.findViewById(R.id.file_path)).getText().toString();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void intoANewLocalFolderThenOverwriteOrRenameOnAClash() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		// Two existing folders fill the root list with two rows and give a name to clash with.
		new File(sd, "Music").mkdirs();
		new File(sd, "Download").mkdirs();
		lv = openDocuments();
		String text = new String(server.findByTitle("physics", "组会纪要.txt").bytes, StandardCharsets.UTF_8);

		PageExportActivity ex = exportScreen("组会纪要.txt");
		assertEquals(sd.getAbsolutePath(), folderOf(ex));
		// a folder broadcast without a path leaves the browser where it is
		app().sendBroadcast(new Intent(PageExportActivity.ACTION_FOLDER));
		idle();
		assertEquals(sd.getAbsolutePath(), folderOf(ex));
		ListView files = (ListView) ex.findViewById(R.id.file_lv);
		waitFor(() -> files.getAdapter().getCount() == 2);
		// a new local folder; an existing name is refused first
		ex.findViewById(R.id.title_right).performClick();
		// Music already exists, so the toast appears and the create dialog stays open for another
		// name.
		AlertDialog create = answer("Music", DialogInterface.BUTTON_POSITIVE);
		assertEquals("文件夹已存在", toast());
		assertTrue(create.isShowing());
		answer("实验导出", DialogInterface.BUTTON_POSITIVE);
		File target = new File(sd, "实验导出");
		// The new folder opens in the browser at once, and its path becomes the export target.
		waitFor(() -> folderOf(ex).equals(target.getAbsolutePath()));

		ex.findViewById(R.id.file_export).performClick();
		File out = new File(target, "组会纪要.txt");
		waitFor(() -> "导出文件成功".equals(toast()));
		assertEquals(text, read(out));
		// A successful export finishes the screen; the next exportScreen call then destroys it.
		assertTrue(ex.isFinishing());

		// again: the screen opens at the last folder; the clash is overwritten ("cover")
		Files.write(out.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// The target file now holds other content, so only a real overwrite can bring the exported
		// text back.
		PageExportActivity again = exportScreen("组会纪要.txt");
		assertEquals(target.getAbsolutePath(), folderOf(again));
		again.findViewById(R.id.file_export).performClick();
		// In the clash dialog, the neutral button overwrites the existing file.
		answer(null, DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> out.exists() && text.equals(read(out)));

		// and once more, under a new name
		PageExportActivity third = exportScreen("组会纪要.txt");
		third.findViewById(R.id.file_export).performClick();
		// Here the clash dialog's positive button asks for a new name instead, which the next
		// dialog receives.
		answer(null, DialogInterface.BUTTON_POSITIVE);
		answer("纪要副本.txt", DialogInterface.BUTTON_POSITIVE);
		File copy = new File(target, "纪要副本.txt");
		waitFor(() -> copy.exists() && text.equals(read(copy)));
		// The folder then holds only the overwritten file and the renamed copy.
		assertEquals(2, target.list().length);
	}

	@Test
	public void offlineOnlyShowsTheNotice() throws Exception {
		lv = openDocuments();
		PageExportActivity ex = exportScreen("组会纪要.txt");
		// The network is cut after the screen opened, so the check happens at export time: a
		// dialog titled with no_network appears and no file is written.
		network(false, false);
		ex.findViewById(R.id.file_export).performClick();
		idle();
		assertEquals(ex.getString(R.string.no_network),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(new File(folderOf(ex), "组会纪要.txt").exists());
	}
}
