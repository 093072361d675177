/*
 * Renames rows through the rename entry of the "more" list and the alert dialog's et_filepath
 * field. Each test checks the text the field starts with, the toasts and the title stored on the
 * server. For a file the field shows the name without its extension, and the extension is added
 * back on save. A .dsf file keeps both its inner extension and .dsf. Pages and folders show and
 * keep the full title. Every rename is awaited by waiting for the new title to appear in the list.
 */
package net.dorrovel.ddl.android.options;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 20: rename from the row's "more" list. */
public class RenameTest extends OptionsBase {

	@Test
	public void fileKeepsItsExtensionAndAnEmptyNameIsRefused() throws Exception {
		ListView lv = openDocuments();
		String rid = server.findByTitle("physics", "组会纪要.txt").rid;
		// For a file, rename is item 3 of the more list, and the field starts without ".txt".
		tapMore(more(lv, "组会纪要.txt"), 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("组会纪要", ((EditText) dialog.findViewById(R.id.et_filepath)).getText().toString());

		// A name of only spaces is refused with a toast and the dialog stays open, so answer can
		// run again on the same dialog.
		answer("  ", DialogInterface.BUTTON_POSITIVE);
		assertEquals("文件名称不能为空", toast());
		assertTrue(dialog.isShowing());
		// Builds a name of 251 'a' characters, one over the 250 limit the toast names; the server
		// title is checked to be unchanged.
		answer(new String(new char[251]).replace('\0', 'a'), DialogInterface.BUTTON_POSITIVE);
		assertEquals("文件名称过长,请控制在250字符以内", toast());
		assertTrue(dialog.isShowing());
		assertEquals("组会纪要.txt", server.resource(rid).title);

		// A valid name closes the dialog and gets the extension back: "第一次组会" is saved as
		// "第一次组会.txt".
		answer("第一次组会", DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		waitFor(() -> positionOf(lv, "第一次组会.txt") > 0);
		assertEquals("第一次组会.txt", server.resource(rid).title);
		assertEquals("重命名成功", toast());
	}

	@Test
	public void pageAndFolderTakeTheNameAsTyped() throws Exception {
		ListView lv = openDocuments();
		// For a page or a folder, rename is item 2, one place earlier than for a file.
		tapMore(more(lv, "2013年工作计划"), 2);
		answer("2014年工作计划", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> positionOf(lv, "2014年工作计划") > 0);

		tapMore(more(lv, "实验数据"), 2);
		assertEquals("实验数据", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_filepath)).getText().toString());
		// A dot typed into a folder name is kept as part of the name, and the item is still of
		// type Folder.
		answer("实验数据.v2", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> positionOf(lv, "实验数据.v2") > 0);
		assertNotNull(server.findByTitle("physics", "2014年工作计划"));
		assertEquals("Folder", server.findByTitle("physics", "实验数据.v2").type);
	}

	@Test
	public void encryptedFileKeepsItsDsfAndStillOpensDecrypted() throws Exception {
		ListView lv = openDocuments();
		// The certificate is loaded and a text reader is set on the host because the renamed file
		// is opened at the end of this test.
		AppClient.loadCertificate();
		hostWithTextReader();
		String rid = server.findByTitle("physics", "secret.txt.dsf").rid;
		tapMore(more(lv, "secret.txt.dsf"), 3);
		// Both ".txt" and ".dsf" are left out of the field: "secret.txt.dsf" shows "secret".
		assertEquals("secret", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_filepath)).getText().toString());
		answer("bars-secret", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> positionOf(lv, "bars-secret.txt.dsf") > 0);
		assertEquals("bars-secret.txt.dsf", server.resource(rid).title);

		// opening it asks for the certificate password, then the reader gets the decrypted text
		tapRow(lv, "bars-secret.txt.dsf");
		// The certificate password unlocks the renamed file, and the view intent then points at
		// the decrypted text.
		answer("alice-cert", DialogInterface.BUTTON_POSITIVE);
		Intent view = nextStartedByApp();
		assertEquals("绝密：样品 A-7 的临界温度为 38.5 K。\n",
				new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}
}
