/*
 * Exercises album backup end to end: photos are written into the storage's DCIM folders with media
 * rows, the backup screen is opened from More, albums are picked in the picker, and the upload is
 * followed until the finish title appears. Checks compare the screen text with the photos in the
 * server's backup folder, ordered by resource id so the upload order shows. The choreographer is
 * paused while the backup screen runs, the tests poll with run, which moves the clock, and the
 * pause is lifted after each test. Wi-Fi loss, a deletion mid-run and a team space vary the path.
 */
package net.dorrovel.ddl.android.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeMap;

import net.dorrovel.ddl.android.MediaRows;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.more.AlbumBackupActivity;
import net.dorrovel.ddl.android.ui.more.AlbumBackupGalleryActivity;
import net.dorrovel.ddl.android.ui.more.AlbumBackupPicActivity;
import net.dorrovel.ddl.android.ui.more.AlbumBackupSelectActivity;
import net.dorrovel.ddl.android.ui.more.BackupManger;
import net.dorrovel.ddl.stub.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

public class BackupTest extends MoreBase {
	/**
	 * The More screen the backup screen was opened from; results are delivered back to it so its
	 * backup state line refreshes.
	 */
	Activity more;
	/**
	 * The intent More started, needed to route the backup screen's result back to More.
	 */
	Intent opened;
	/**
	 * The second Camera photo, kept so tests can delete its file during or after a backup.
	 */
	File p2;

	@Before
	public void photos() throws Exception {
		// Storage is prepared before files are written, and the media rows are installed before
		// rows are added for them.
		sdCard();
		MediaRows.install();
		// Dates 1 to 4 make p3 the newest Camera photo, which is why uploads arrive as p3, p2, p1.
		photo("Camera", "p1.png", 40, 1);
		p2 = photo("Camera", "p2.png", 50, 2);
		photo("Camera", "p3.png", 60, 3);
		photo("Screenshots", "s1.png", 30, 4);
		// Connected and on Wi-Fi, the state in which a backup runs.
		network(true, true);
	}

	/** A w-wide photo named name in album (its bucket id too), taken at date; returns its file. */
	static File photo(String album, String name, int w, int date) throws Exception {
		// The height is w/2+1, so a width of 40 gives 21; the album name is passed as both the
		// album and the bucket id.
		File f = MediaRows.photo(new File(Environment.getExternalStorageDirectory(), "DCIM/" + album + "/" + name), w, w / 2 + 1);
		MediaRows.add(f, album, album, date);
		return f;
	}

	/** The paused choreographer outlives the test otherwise. */
	@After
	public void resumeFrames() {
		// A pause left in place would stop frames in every later test, so it is lifted after each
		// test.
		ShadowChoreographer.setPaused(false);
	}

	/** More's album backup row, in the personal space (or the team signed in). */
	AlbumBackupActivity openBackup(boolean personal) throws Exception {
		signIn("alice", "alice123");
		// True goes through choosePan to the personal space, which restarts the main tabs; false
		// keeps the signed-in team.
		more = tab(personal ? choosePan() : main(), R.id.radio_button5);
		more.findViewById(R.id.more_album_backup).performClick();
		opened = nextStarted(more);
		// frames only when the clock moves: the breathing animation loops while a backup runs
		ShadowChoreographer.setPaused(true);
		return start(AlbumBackupActivity.class, opened);
	}

	/** The album picker the backup screen opened: taps the albums of those names, then OK or Back. */
	AlbumBackupSelectActivity chooseAlbums(AlbumBackupActivity backup, boolean ok, String... names) throws Exception {
		Intent pick = nextStarted(backup);
		AlbumBackupSelectActivity albums = start(AlbumBackupSelectActivity.class, pick);
		ListView lv = (ListView) albums.findViewById(R.id.album_lv);
		// Every row whose name matches is clicked, and a name with no row is skipped without
		// error.
		for (String name : names) {
			for (int p = 0; p < lv.getAdapter().getCount(); p++) {
				View row = lv.getAdapter().getView(p, null, lv);
				if (name.equals(((TextView) row.findViewById(R.id.album_name)).getText().toString())) {
					lv.performItemClick(row, p, p);
				}
			}
		}
		if (ok) {
			albums.findViewById(R.id.title_right_btn).performClick();
		} else {
			albums.onBackPressed();
		}
		// The picker's result code and intent are passed back by hand, because separately built
		// activities do not deliver results to each other.
		shadowOf(backup).receiveResult(pick, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
		return albums;
	}

	/** Photos in the server's backup folder (named after the device model), in upload order. */
	Collection<String> backedUp() {
		Data.Res folder = server.findByTitle("alice_pan", Build.MODEL);
		TreeMap<Long, String> byRid = new TreeMap<Long, String>();
		for (String name : new String[] { "p1.png", "p2.png", "p3.png", "s1.png" }) {
			Data.Res r = server.findByTitle("alice_pan", name);
			// A photo counts only if it sits in the backup folder; with no folder nothing is
			// counted.
			if (r != null && folder != null && r.parent.equals(folder.rid)) {
				// The TreeMap orders by numeric rid, so rid 9 comes before rid 12, which string
				// order would reverse.
				byRid.put(Long.parseLong(r.rid), name);
			}
		}
		return byRid.values();
	}

	AlbumBackupActivity backUpCamera() throws Exception {
		final AlbumBackupActivity backup = openBackup(true);
		// Before any backup the slogan is showing, and the backup button starts the first run,
		// which asks for albums.
		assertEquals(View.VISIBLE, backup.findViewById(R.id.backup_slogon).getVisibility());
		backup.findViewById(R.id.backup_btn).performClick();
		chooseAlbums(backup, true, "Camera");
		return backup;
	}

	@Test
	public void firstBackupAsksForAlbumsAndUploadsTheirPhotosOneByOne() throws Exception {
		final AlbumBackupActivity backup = backUpCamera();
		// OK in the picker saves the chosen albums in the app's settings.
		assertEquals(Arrays.asList("Camera"), app().getAlbumBackupDir());
		run(() -> "备份完成".equals(text(backup, R.id.backup_finish_title)));
		// newest first, one by one
		assertEquals(Arrays.asList("p3.png", "p2.png", "p1.png"), new ArrayList<String>(backedUp()));
		assertEquals("已备份3张照片", text(backup, R.id.backup_succ_count));
		assertEquals("剩余0张，失败0张", text(backup, R.id.backup_img_remain));
		assertNotNull(((ImageView) backup.findViewById(R.id.backup_thumbnail)).getDrawable());
		// The backup button is a checkbox that reads unchecked when the run ends.
		assertFalse(((CheckBox) backup.findViewById(R.id.backup_btn)).isChecked());

		// a second run finds nothing new
		backup.findViewById(R.id.backup_btn).performClick();
		run(() -> "所有照片都已备份".equals(text(backup, R.id.backup_finish_title)));
		// The second run uploads nothing, so the count stays at three.
		assertEquals(3, backedUp().size());
	}

	@Test
	public void moreFollowsARunningBackup() throws Exception {
		backUpCamera();
		// The result is handed to More only after the run has started, so More reads a running
		// backup.
		run(() -> BackupManger.getInstance().isRunning());
		shadowOf(more).receiveResult(opened, Activity.RESULT_OK, null);
		assertEquals("正在备份…", text(more, R.id.backup_state));
		// The state line is empty once the backup has finished.
		run(() -> backedUp().size() == 3 && "".equals(text(more, R.id.backup_state)));
	}

	@Test
	public void losingWifiPausesTheBackupAndItsReturnResumesIt() throws Exception {
		final AlbumBackupActivity backup = backUpCamera();
		// At least one upload has landed before Wi-Fi goes.
		run(() -> backedUp().size() >= 1);
		connectivity(true, false);
		run(() -> text(backup, R.id.backup_state_error_text).equals("Wi-Fi已断开，备份已暂停，连接Wi-Fi后继续"));
		// the upload cut off stays queued: the count shown is what was left when Wi-Fi went (an upload
		// already on its way may still land meanwhile)
		String remain = text(backup, R.id.backup_img_err_remain);
		// Depending on how many uploads landed before the cut, one, two or three photos remain,
		// which the pattern allows.
		assertTrue(remain, remain.matches("[123]张照片等待备份"));
		assertFalse(backup.findViewById(R.id.backup_btn).isEnabled());
		// another change while still on mobile data does not resume it
		connectivity(true, false);
		// Idling processes the broadcast; with no Wi-Fi the manager stays stopped.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(BackupManger.getInstance().isRunning());
		// More shows the paused backup
		backup.onBackPressed();
		shadowOf(more).receiveResult(opened, Activity.RESULT_OK, null);
		assertEquals("备份已暂停", text(more, R.id.backup_state));

		connectivity(true, true);
		run(() -> "备份完成".equals(text(backup, R.id.backup_finish_title)));
		// With Wi-Fi back the run resumes and ends with all three photos uploaded newest first.
		assertEquals(Arrays.asList("p3.png", "p2.png", "p1.png"), new ArrayList<String>(backedUp()));
	}

	@Test
	public void aPhotoDeletedBeforeItsTurnCountsAsFailedAndTheRestGoOn() throws Exception {
		final AlbumBackupActivity backup = backUpCamera();
		run(() -> BackupManger.getInstance().isRunning());
		// p2's file is removed after the run has begun, so its upload fails when its turn comes
		// while p3 and p1 still go up.
		assertTrue(p2.delete());
		run(() -> "备份完成".equals(text(backup, R.id.backup_finish_title)));
		assertEquals(Arrays.asList("p3.png", "p1.png"), new ArrayList<String>(backedUp()));
	}

	@Test
	public void onlyThePersonalSpaceMayBackUp() throws Exception {
		AlbumBackupActivity backup = openBackup(false);
		// In a team space the slogan shows the refusal, the button is disabled, and the picker
		// button only shows a toast and starts nothing.
		assertEquals("只有个人空间可以使用相册备份", text(backup, R.id.backup_slogon));
		assertFalse(backup.findViewById(R.id.backup_btn).isEnabled());
		backup.findViewById(R.id.title_right_btn).performClick();
		assertEquals("只有个人空间可以使用相册备份", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(backup).getNextStartedActivity());
	}

	@Test
	public void albumPickerKeepsTheChoiceOfTheTeam() throws Exception {
		final AlbumBackupActivity backup = openBackup(true);
		backup.findViewById(R.id.title_right_btn).performClick();
		chooseAlbums(backup, true, "Camera", "Screenshots");
		// Choosing both albums gives Camera's 3 photos plus Screenshots' 1, so 4 are reported as
		// not backed up.
		run(() -> "4张照片未备份".equals(text(backup, R.id.backup_finish_title)));

		backup.findViewById(R.id.title_right_btn).performClick();
		// The picker opens with the saved choice, so tapping Screenshots deselects it and leaves
		// Camera, whose 3 photos remain.
		AlbumBackupSelectActivity albums = chooseAlbums(backup, true, "Screenshots");
		assertEquals(Arrays.asList("Camera"), shadowOf(albums).getResultIntent().getSerializableExtra("dir"));
		assertEquals(Arrays.asList("Camera"), app().getAlbumBackupDir());
		run(() -> "3张照片未备份".equals(text(backup, R.id.backup_finish_title)));

		// Back returns the albums it was opened with
		backup.findViewById(R.id.title_right_btn).performClick();
		// Back discards the tap and returns the albums the picker opened with, still only Camera.
		albums = chooseAlbums(backup, false, "Screenshots");
		assertEquals(Arrays.asList("Camera"), shadowOf(albums).getResultIntent().getSerializableExtra("dir"));
		assertEquals(Arrays.asList("Camera"), app().getAlbumBackupDir());
	}

	@Test
	public void backedUpPhotosOpenInTheGalleryAndAMissingOneComesFromTheServer() throws Exception {
		final AlbumBackupActivity backup = backUpCamera();
		run(() -> "备份完成".equals(text(backup, R.id.backup_finish_title)));
		// p2 is deleted locally after its upload, so the gallery must fetch it from the server.
		assertTrue(p2.delete());
		backup.findViewById(R.id.bottom_btn).performClick();
		AlbumBackupPicActivity pics = start(AlbumBackupPicActivity.class, nextStarted(backup));
		GridView grid = (GridView) pics.findViewById(R.id.backup_pic_grid);
		assertEquals(3, grid.getAdapter().getCount());
		// Grid position 1 is p2, the second of the three photos; it is passed on as position 1 and
		// shown one-based as 2 of 3.
		grid.performItemClick(null, 1, 1);
		Intent intent = nextStarted(pics);
		assertEquals(1, intent.getIntExtra("position", -1));
		final AlbumBackupGalleryActivity gallery = start(AlbumBackupGalleryActivity.class, intent);
		assertEquals("p2.png", text(gallery, R.id.title_text));
		assertEquals("3", text(gallery, R.id.gallery_total));
		assertEquals("2", text(gallery, R.id.gallery_pos));
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
		// every page shows its picture, the deleted p2.png fetched from the server by its backup id
		run(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (pager.getChildAt(i).findViewById(R.id.image).getVisibility() != View.VISIBLE) {
					return false;
				}
			}
			// Besides every child showing its image, the pager must hold all three pages.
			return pager.getChildCount() == 3;
		});
	}
}
