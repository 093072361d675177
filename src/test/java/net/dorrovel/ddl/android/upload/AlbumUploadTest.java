/*
 * Drives the picture entry of the Input tab end to end. Three photos are registered as device
 * media in two albums, and the test checks the album list and the photo grid. It sends a selection
 * to a folder chosen in the folder picker, then checks in a second pass that the folder opened on
 * the Documents tab becomes the default target. Each screen is built from the intent the previous
 * one queued, results go back through answer from Host, and the stub server is polled with waitFor
 * until the uploads arrive.
 */
package net.dorrovel.ddl.android.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.MediaRows;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.input.AlbumPicActivity;
import net.dorrovel.ddl.android.ui.input.AlbumSelectActivity;
import net.dorrovel.ddl.android.ui.input.InputActivity;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 43: the device's albums, photos picked from one, sent to a chosen or the open folder. */
public class AlbumUploadTest extends Host {

	/**
	 * Reads the text of a TextView inside a row view; the cast throws if the id names another kind
	 * of view.
	 */
	private static String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void albumPhotosGoToTheChosenFolder() throws Exception {
		MediaRows.install();
		File sd = Environment.getExternalStorageDirectory();
		// Camera gets two photos and Shots one, which is why the first album row reads 2张 and the
		// Camera grid later holds two cells.
		MediaRows.add(MediaRows.photo(new File(sd, "DCIM/Camera/c1.jpg"), 64, 48), "b1", "Camera", 200);
		MediaRows.add(MediaRows.photo(new File(sd, "DCIM/Camera/c2.jpg"), 64, 48), "b1", "Camera", 300);
		MediaRows.add(MediaRows.photo(new File(sd, "Pictures/Shots/s1.jpg"), 64, 48), "b2", "Shots", 100);
		signIn("alice", "alice123");
		network(true, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		InputActivity input = inputTab(main);
		input.findViewById(R.id.input_picture).performClick();
		AlbumSelectActivity albums = Robolectric.buildActivity(AlbumSelectActivity.class,
				shadowOf(input).getNextStartedActivity()).setup().get();
		final ListView albumList = (ListView) albums.findViewById(R.id.album_lv);
		// The album list fills asynchronously, so the test waits until both rows are laid out;
		// getChildAt only returns rows that exist as child views.
		waitFor(() -> albumList.getChildCount() == 2);
		assertEquals("Camera", text(albumList.getChildAt(0), R.id.album_name));
		assertEquals("2张", text(albumList.getChildAt(0), R.id.album_count));
		assertEquals("Shots", text(albumList.getChildAt(1), R.id.album_name));

		// The intent AlbumPicActivity is built from is kept in opened, because answer needs that
		// same intent to route the result back to the album list.
		tapRow(albumList, 0);
		Intent opened = shadowOf(albums).getNextStartedActivity();
		AlbumPicActivity pics = Robolectric.buildActivity(AlbumPicActivity.class, opened).setup().get();
		final GridView grid = (GridView) pics.findViewById(R.id.album_pic_grid);
		Button upload = (Button) pics.findViewById(R.id.btn_upload);
		Button all = (Button) pics.findViewById(R.id.title_right_btn);
		waitFor(() -> grid.getChildCount() == 2);
		// One tap selects one photo. The title-right button then turns select-all on (count 2,
		// label 取消) and off again, which leaves nothing selected and the upload button disabled.
		tapRow(grid, 1);
		assertEquals("上传(1)", upload.getText().toString());
		all.performClick();
		assertEquals("上传(2)", upload.getText().toString());
		assertEquals("取消", all.getText().toString());
		all.performClick();
		assertFalse(upload.isEnabled());
		// Select-all is turned on again so the next taps test taking a photo out of a full
		// selection.
		all.performClick();
		// under select-all a tap takes that photo out, and a second puts it back
		tapRow(grid, 1);
		assertEquals("上传(1)", upload.getText().toString());
		tapRow(grid, 1);
		assertEquals("上传(2)", upload.getText().toString());

		// The location button starts the folder picker for a result; pickFolder opens 实验数据 there,
		// taps the option button and hands the result back to pics.
		pics.findViewById(R.id.btn_location).performClick();
		pickFolder(pics, "实验数据");
		assertEquals("实验数据", ((Button) pics.findViewById(R.id.btn_location)).getText().toString());
		upload.performClick();
		// The upload completes asynchronously, so both files must appear on the server before
		// their parents are compared.
		waitFor(() -> server.findByTitle("physics", "c1.jpg") != null && server.findByTitle("physics", "c2.jpg") != null);
		Data.Res folder = server.findByTitle("physics", "实验数据");
		assertEquals(folder.rid, server.findByTitle("physics", "c1.jpg").parent);
		assertEquals(folder.rid, server.findByTitle("physics", "c2.jpg").parent);
		// s1.jpg belongs to the other album, so this upload did not include it.
		assertEquals(null, server.findByTitle("physics", "s1.jpg"));
		assertEquals(Activity.RESULT_OK, shadowOf(pics).getResultCode());
		// The picker screen ended with RESULT_OK; handing that result to the album list makes it
		// finish too.
		answer(albums, opened, Activity.RESULT_OK, null);
		assertTrue(albums.isFinishing());

		// the folder open on the Documents tab is the default target
		openOnDocumentsTab(main, "实验数据");
		// openOnDocumentsTab leaves AppContext.currentDoc on 实验数据. The Input tab is fetched again
		// because tapping the Documents tab made another activity current.
		inputTab(main).findViewById(R.id.input_picture).performClick();
		AlbumSelectActivity again = Robolectric.buildActivity(AlbumSelectActivity.class,
				shadowOf(input).getNextStartedActivity()).setup().get();
		final ListView againList = (ListView) again.findViewById(R.id.album_lv);
		waitFor(() -> againList.getChildCount() == 2);
		// Row 1 is the Shots album, whose grid holds only s1.jpg.
		tapRow(againList, 1);
		AlbumPicActivity shots = Robolectric.buildActivity(AlbumPicActivity.class,
				shadowOf(again).getNextStartedActivity()).setup().get();
		final GridView shotsGrid = (GridView) shots.findViewById(R.id.album_pic_grid);
		waitFor(() -> shotsGrid.getChildCount() == 1);
		tapRow(shotsGrid, 0);
		// Without any visit to the picker, the location button already names the folder opened on
		// the Documents tab.
		assertEquals("实验数据", ((Button) shots.findViewById(R.id.btn_location)).getText().toString());
		shots.findViewById(R.id.btn_upload).performClick();
		waitFor(() -> server.findByTitle("physics", "s1.jpg") != null);
		// s1.jpg lands under the same folder rid as the first batch, so the default target was
		// used.
		assertEquals(folder.rid, server.findByTitle("physics", "s1.jpg").parent);
	}
}
