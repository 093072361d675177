/*
 * Drives the per-row options popup of the personal space's Documents list through rename, move,
 * delete, export, share and cancel share, checking both the list and the server records. Rows are
 * found by title, and the popup is taken from a static field of the options listener. Asynchronous
 * steps are waited on, and the list reload after a move must end before the next popup is opened.
 */
package net.dorrovel.ddl.android.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.page.PageExportActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderOperActivity;
import net.dorrovel.ddl.android.utils.OptionsOnClickListener;
import net.dorrovel.ddl.stub.Data;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BetaOptionsTest extends MoreBase {
	/**
	 * The Documents tab of the personal space, kept so the share test can reach its menu frame.
	 */
	Activity docs;

	/** The Documents tab of the personal space, its list loaded. */
	ListView betaList() throws Exception {
		signIn("alice", "alice123");
		docs = tab(choosePan(), R.id.radio_button0);
		final ListView list = (ListView) docs.findViewById(R.id.content_frame).findViewById(R.id.doc_lv);
		// The personal space starts with three items.
		waitFor(() -> titles(list).size() == 3);
		return list;
	}

	/** Taps the options of the row of that title; returns the popup. */
	Dialog options(ListView list, String title) {
		// titles() counts from 0, but the adapter's rows sit one position lower under the header,
		// hence the +1; a title that is not found gives -1+1, position 0, the header.
		int row = titles(list).indexOf(title) + 1;
		list.getAdapter().getView(row, null, list).findViewById(R.id.options_lay).performClick();
		// The listener keeps the last popup in a static field, so this returns the popup opened by
		// the click above.
		return OptionsOnClickListener.dia;
	}

	/** alice's shares in her personal space (she has one in physics). */
	List<Data.Share> panShares() {
		List<Data.Share> out = server.shares("alice");
		// alice's shares span teams; only those in the personal space are kept.
		out.removeIf(s -> !s.team.equals("alice_pan"));
		return out;
	}

	@Test
	public void betaOptionsRenameMoveDeleteAndExport() throws Exception {
		final ListView list = betaList();
		// rename: an empty name is refused, then the file keeps its extension
		click(options(list, "读书笔记.txt").findViewById(R.id.options_rename));
		AlertDialog rename = nextAlert(null);
		EditText name = (EditText) rename.findViewById(R.id.et_filepath);
		// The name field is filled in without the extension.
		assertEquals("读书笔记", name.getText().toString());
		name.setText(" ");
		click(rename.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("文件名称不能为空", ShadowToast.getTextOfLatestToast());
		// A name of one space is refused and the dialog stays open.
		assertTrue(rename.isShowing());
		name.setText("阅读笔记");
		click(rename.getButton(DialogInterface.BUTTON_POSITIVE));
		// The extension .txt is added back to the new name.
		waitFor(() -> titles(list).contains("阅读笔记.txt"));
		assertNotNull(server.findByTitle("alice_pan", "阅读笔记.txt"));

		// move: the folder picker opens at the root, where sunset.png goes
		click(options(list, "sunset.png").findViewById(R.id.options_move));
		Intent pick = nextStartedByApp();
		assertEquals(PageFolderOperActivity.class.getName(), pick.getComponent().getClassName());
		// The picker receives the move string resource id as its type, which puts it in move mode.
		assertEquals(R.string.move, pick.getIntExtra("type", 0));
		// The picker opens at the root, so pressing its option button at once moves the file to
		// parent "0".
		start(PageFolderOperActivity.class, pick).findViewById(R.id.folder_option).performClick();
		waitFor(() -> "0".equals(server.findByTitle("alice_pan", "sunset.png").parent));
		// the list reloads after the move: the next row's options wait for that reload to end
		waitFor(() -> "移动成功".equals(ShadowToast.getTextOfLatestToast()));
		final View loading = list.getAdapter().getView(0, null, list).findViewById(R.id.refresh_progress);
		waitFor(() -> loading.getVisibility() == View.GONE);

		// delete: a folder has no export or share
		Dialog dia = options(list, "照片");
		// A folder's popup hides export and share.
		assertEquals(View.GONE, dia.findViewById(R.id.options_export).getVisibility());
		assertEquals(View.GONE, dia.findViewById(R.id.options_share).getVisibility());
		click(dia.findViewById(R.id.options_dele));
		// Passing the rename dialog makes the wait return only a newly shown alert, the delete
		// confirmation.
		AlertDialog confirm = nextAlert(rename);
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> !titles(list).contains("照片"));
		assertNull(server.findByTitle("alice_pan", "照片"));

		// export
		click(options(list, "阅读笔记.txt").findViewById(R.id.options_export));
		Intent export = nextStartedByApp();
		assertEquals(PageExportActivity.class.getName(), export.getComponent().getClassName());
	}

	@Test
	public void betaShareCopiesALinkAndCancelShareRemovesIt() throws Exception {
		ListView list = betaList();
		click(options(list, "读书笔记.txt").findViewById(R.id.options_share));
		AlertDialog panel = nextAlert(null);
		shadowOf(panel).clickOnItem(1); // 复制链接
		waitFor(() -> "链接已复制".equals(ShadowToast.getTextOfLatestToast()));
		Data.Res res = server.findByTitle("alice_pan", "读书笔记.txt");
		// Copying the link creates one share record in the personal space, for this file's rid.
		assertEquals(1, panShares().size());
		assertEquals(res.rid, panShares().get(0).rid);
		ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds the server base, then /s/, then the share's code.
		assertEquals(server.base() + "/s/" + panShares().get(0).code, clip.getText().toString());

		// my shares (beta menu) → the reduced popup cancels the share
		ListView menu = (ListView) docs.findViewById(R.id.menu_frame).findViewById(R.id.doc_lv);
		// The my-shares entry is found by title, +1 for the header, and idling the main looper
		// lets the content switch to it.
		menu.performItemClick(null, titles(menu).indexOf("我的分享") + 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		final ListView shares = (ListView) docs.findViewById(R.id.content_frame).findViewById(R.id.doc_lv);
		waitFor(() -> titles(shares).equals(Arrays.asList("读书笔记.txt")));
		Dialog dia = options(shares, "读书笔记.txt");
		assertEquals("取消分享", ((Button) dia.findViewById(R.id.options_share)).getText().toString());
		// In the shares list the popup's share button reads as cancel share and delete is hidden.
		assertEquals(View.GONE, dia.findViewById(R.id.options_dele).getVisibility());
		click(dia.findViewById(R.id.options_share));
		// Cancelling removes the share on the server and empties the list.
		waitFor(() -> panShares().isEmpty() && titles(shares).isEmpty());
	}
}
