/*
 * Tests the update check and the download. announced() puts 1.0.1 on the server, gives the host
 * storage, gives the installed app and the archive at the given path the same signature, and then
 * opens main so the start-up check shows its alert. Accepting the alert downloads into DIR under a
 * progress notification, and the installer opens only when the archive names this app's package. A
 * forced update stays open when back is pressed, and declining it or failing its download closes
 * the app. versionRules fixes the ordering used by compareVersion.
 */
package net.dorrovel.ddl.android.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import net.dorrovel.ddl.android.MainActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.utils.UpdateManger;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends MoreBase {

	/** The update folder on this test's own storage (each test has its own). */
	final File DIR = new File(Environment.getExternalStorageDirectory(), "ddl/update");

	/** 1.0.1 on the server, announced at start; the host's PackageManager says the archive is packageName, signed as installed. */
	AlertDialog announced(File apk, String packageName) throws Exception {
		server.setVersion("1.0.1", null, "新增相册备份", false);
		signIn("alice", "alice123");
		sdCard();
		PackageManager pm = app().getPackageManager();
		Signature[] signed = { new Signature("0a0b0c") };
		// The installed app's signatures are set through the shadow's mutable PackageInfo, so they
		// equal the archive's below.
		shadowOf(pm).getInternalMutablePackageInfo(app().getPackageName()).signatures = signed;
		PackageInfo archive = new PackageInfo();
		archive.packageName = packageName;
		archive.signatures = signed;
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		main();
		return nextAlert(null);
	}

	Notification progress() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The download notification is looked up by the id R.string.app_name.
		return shadowOf(nm).getNotification(R.string.app_name);
	}

	@Test
	public void newerVersionAtStartDownloadsThePackageAndOpensTheInstaller() throws Exception {
		File apk = new File(DIR, "ddl_1.0.1.apk");
		AlertDialog dialog = announced(apk, app().getPackageName());
		assertEquals("目前有新版本  V1.0.1", shadowOf(dialog).getTitle().toString());
		assertEquals("新增相册备份", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = nextStartedByApp();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk, install.getData().toString());
		// The file on disk must match the server's package byte for byte.
		try (InputStream in = new URL(server.base() + "/download/ddl-1.0.1.apk").openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
		assertEquals("科研在线下载完成", progress().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void packageOfAnotherAppIsDownloadedButNotInstalled() throws Exception {
		File apk = new File(DIR, "ddl_1.0.1.apk");
		announced(apk, "com.example.other").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> apk.exists() && progress() != null
				&& "科研在线下载完成".equals(progress().extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
		// The archive names another package, so no activity is started and the finished
		// notification has no tap action.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertNull(progress().contentIntent);
	}

	@Test
	public void versionRowReportsLatestAndDecliningAForcedUpdateExits() throws Exception {
		signIn("alice", "alice123");
		MainActivity main = main();
		Activity more = tab(main, R.id.radio_button5);
		waitFor(() -> UpdateManger.updateState != -1);
		more.findViewById(R.id.more_version).performClick();
		waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// a check the server fails to answer closes its waiting dialog and says so
		server.setVersion(null, null, "", false);
		more.findViewById(R.id.more_version).performClick();
		waitFor(() -> "检查新版本失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		server.setVersion("2.0", null, "必须更新", true);
		more.findViewById(R.id.more_version).performClick();
		AlertDialog dialog = nextAlert(null);
		assertEquals("目前有新版本  V2.0", shadowOf(dialog).getTitle().toString());
		// Back leaves a forced update's alert showing.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		// Declining the forced update finishes both the main screen and the More screen.
		click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(main.isFinishing());
		assertTrue(more.isFinishing());
	}

	@Test
	public void aForcedUpdateWhosePackageCannotBeHadSaysSoAndExits() throws Exception {
		// The download URL points at none.apk, so the forced download cannot complete.
		server.setVersion("2.0", server.base() + "/download/none.apk", "必须更新", true);
		signIn("alice", "alice123");
		sdCard();
		MainActivity main = main();
		click(nextAlert(null).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(main.isFinishing());
	}

	@Test
	public void versionRules() {
		// compareVersion(a, b) is true when b is newer; 1.9.9 against 2.0.0 is decided at the
		// first part, since 1 < 2.
		assertTrue(UpdateManger.compareVersion("1.0.0", "1.0.1"));
		assertTrue(UpdateManger.compareVersion("1.9.9", "2.0.0"));
		assertFalse(UpdateManger.compareVersion("1.0.1", "1.0.0"));
		assertFalse(UpdateManger.compareVersion("1.0.0", "1.0.0"));
		// a Beta build is older than the release of the same version
		assertTrue(UpdateManger.compareVersion("1.0.0 Beta", "1.0.0"));
		// pN patches count only when the versions match
		assertTrue(UpdateManger.compareVersion("2.1p3", "2.1p5"));
		assertFalse(UpdateManger.compareVersion("2.1p5", "2.1p3"));
		// 2.1 is below 2.2, so the p9 patch is never compared.
		assertTrue(UpdateManger.compareVersion("2.1p9", "2.2"));
		// a missing part counts as 0
		assertTrue(UpdateManger.compareVersion("1.0", "1.0.1"));
		assertFalse(UpdateManger.compareVersion("1.0.1", "1.0"));
	}
}
