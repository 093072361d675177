/*
 * Taps file rows in the Documents list and reads back the file the app hands to a viewer through
 * an ACTION_VIEW intent. One test seeds a broken-off download in the cache directory and checks
 * that the result is complete, then changes the server bytes to show the same version comes from
 * disk. The other checks the notices shown when no viewer is installed or the download fails, and
 * that a file still opens after many failed requests.
 */
package net.dorrovel.ddl.android.docs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.page.PageFragment;
import net.dorrovel.ddl.android.utils.DiskLruCache;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 12: a file tapped in the list is downloaded (or taken from the cache) and handed to a viewer. */
public class OpenFileTest extends DocsBase {

	/**
	 * This asserts the view action and returns the bytes of the file the intent points to.
	 */
	private byte[] viewed() throws Exception {
		Intent view = nextStartedByApp();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return Files.readAllBytes(new File(view.getData().getPath()).toPath());
	}

	@Test
	public void aFileIsDownloadedResumingAPartialOneThenOpenedFromTheCache() throws Exception {
		PageFragment list = openDocuments();
		installViewer();
		Data.Res report = server.findByTitle("physics", "report.pdf");
		byte[] original = report.bytes;
		// a download of it broke off after 20 bytes
		File dir = DiskLruCache.getDiskCacheDir(app(), report.rid + "_" + report.version);
		dir.mkdirs();
		Files.write(new File(dir, "temp").toPath(), Arrays.copyOf(original, 20));

		tap(listOf(list), list.data, "report.pdf");
		Intent view = nextStartedByApp();
		assertEquals("application/pdf", view.getType());
		assertEquals(new File(dir, "report.pdf"), new File(view.getData().getPath()));
		assertArrayEquals(original, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

		// the same version again: the copy on disk, not the server's bytes
		report.bytes = "changed".getBytes(StandardCharsets.UTF_8);
		tap(listOf(list), list.data, "report.pdf");
		assertArrayEquals(original, viewed());
	}

	@Test
	public void withoutAViewerOrWhenTheDownloadFailsTheCodesNoticeShows() throws Exception {
		PageFragment list = openDocuments();
		tap(listOf(list), list.data, "组会纪要.txt");
		// With no viewer installed, only the installReader notice shows and no activity is
		// started.
		waitFor(() -> app().getString(R.string.installReader).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app()).getNextStartedActivity());

		installViewer();
		app().delePage(null, server.findByTitle("physics", "run-001.txt").rid, "DFile");
		tap(listOf(list), list.data, "run-001.txt");
		// The file was deleted on the server, so the download fails and the downFail notice shows
		// instead of a viewer.
		waitFor(() -> app().getString(R.string.downFail).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app()).getNextStartedActivity());

		// the "not found" answers give their connections back: after 20 more, a file still opens
		for (int i = 0; i < 20; i++) {
			// The count is taken before each tap, so each wait ends only on a toast that this tap
			// caused.
			int shown = ShadowToast.shownToastCount();
			tap(listOf(list), list.data, "run-001.txt");
			waitFor(() -> ShadowToast.shownToastCount() > shown);
		}
		tap(listOf(list), list.data, "report.pdf");
		assertArrayEquals(server.findByTitle("physics", "report.pdf").bytes, viewed());
	}
}
