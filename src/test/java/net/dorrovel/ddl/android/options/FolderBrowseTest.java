/*
 * Checks the folder page that replaces the document list inside its content frame: stepping into
 * subfolders, the breadcrumb list, refresh, going up, and loading the next page on scroll. It also
 * checks that the folder shown becomes the upload screen's default target. openFolder stores the
 * page's view and its list in the fields page and files, which text and waitForRows then read.
 * Rows are compared as one string of titles, each followed by '|'.
 */
package net.dorrovel.ddl.android.options;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.input.FileUploadActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderFragment;
import net.dorrovel.ddl.android.ui.page.PageFolderOperActivity;
import net.dorrovel.ddl.android.ui.page.PageFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 23: browse a server folder from the document list. */
public class FolderBrowseTest extends OptionsBase {
	private View page;
	private ListView files;

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Taps the folder in the document list and waits for the folder page's rows. */
	private void openFolder(ListView lv, String folder) throws Exception {
		tapRow(lv, folder);
		// The tap must swap a PageFolderFragment into content_frame; its rows load later, hence
		// the wait for a non-empty list.
		assertTrue(docs.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PageFolderFragment);
		page = docs.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
		files = (ListView) page.findViewById(R.id.folder_lv);
		waitFor(() -> rows(files).getCount() > 0);
	}

	private void waitForRows(String path, String rows) throws Exception {
		// Waits on the path and the rows together, so an old list under the new path does not
		// pass.
		waitFor(() -> text(R.id.folder_path).equals(path) && titles(files).equals(rows));
	}

	@Test
	public void breadcrumbUpRefreshAndTheUploadTarget() throws Exception {
		ListView lv = openDocuments();
		openFolder(lv, "实验数据");
		assertEquals("原始数据|report.pdf|waveform.png|", titles(files));
		assertEquals("实验数据", text(R.id.title_text));
		tapRow(files, "原始数据");
		waitForRows("实验数据/原始数据", "run-001.txt|");
		assertEquals("原始数据", text(R.id.title_text));

		// the folder shown is the upload screen's default target
		FileUploadActivity upload = Robolectric.buildActivity(FileUploadActivity.class).setup().get();
		// An upload screen built now defaults to the last folder shown, 原始数据, and its chooser
		// opens on the full path from the team root.
		assertEquals("原始数据", ((TextView) upload.findViewById(R.id.btn_location)).getText().toString());
		upload.findViewById(R.id.btn_location).performClick();
		Intent intent = nextStarted(upload);
		PageFolderOperActivity picker = Robolectric.buildActivity(PageFolderOperActivity.class, parcelled(intent)).setup().get();
		assertEquals("物理课题组/实验数据/原始数据", ((TextView) picker.findViewById(R.id.folder_path)).getText().toString());
		// Up in the chooser shows the parent level, which lists only its subfolder 原始数据 and none
		// of its files.
		picker.findViewById(R.id.folder_up).performClick();
		ListView pickerRows = (ListView) picker.findViewById(R.id.folder_lv);
		waitFor(() -> titles(pickerRows).equals("原始数据|"));
		assertEquals("物理课题组/实验数据", ((TextView) picker.findViewById(R.id.folder_path)).getText().toString());

		// breadcrumb: the path list, then its first level
		page.findViewById(R.id.folder_path).performClick();
		// At 实验数据/原始数据 the breadcrumb lists two levels; tapping the first goes to 实验数据 and hides
		// the list.
		ListView crumbs = (ListView) page.findViewById(R.id.folder_path_lv);
		assertEquals(2, crumbs.getAdapter().getCount());
		tapItem(crumbs, 0);
		waitForRows("实验数据", "原始数据|report.pdf|waveform.png|");
		assertEquals(View.GONE, crumbs.getVisibility());

		// refresh shows what was added meanwhile
		app().createFolder(server.findByTitle("physics", "实验数据").rid, "新数据");
		// The folder was made on the server, so the page shows it only after the refresh button,
		// between the other folder and the files.
		page.findViewById(R.id.title_right).performClick();
		waitFor(() -> titles(files).equals("原始数据|新数据|report.pdf|waveform.png|"));

		// up from the folder's top returns to the document list
		page.findViewById(R.id.folder_up).performClick();
		// Up from the top folder puts the PageFragment document list back in the frame.
		idle();
		assertTrue(docs.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PageFragment);
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		signIn("alice", "alice123");
		String raw = server.findByTitle("physics", "原始数据").rid;
		// Twenty-one folders, run-10 to run-30, join run-001.txt: the first page shows 20 rows,
		// and the scroll loads the other two, the last folder and then the file.
		for (int i = 10; i < 31; i++) {
			app().createFolder(raw, "run-" + i);
		}
		ListView lv = openDocuments();
		openFolder(lv, "原始数据");
		assertEquals(20, rows(files).getCount());
		scrollToEnd(files);
		waitFor(() -> rows(files).getCount() == 22);
		assertTrue(titles(files).endsWith("run-30|run-001.txt|"));
	}
}
