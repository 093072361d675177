/*
 * Checks the agent task screen. Files are first downloaded through the app's API and one of them
 * is then deleted. The screen is started twice: unauthorized it shows nothing, and authorized it
 * lists each download with its state, where only a finished download opens the export screen.
 */
package net.dorrovel.ddl.android.more;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Map;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.input.AgentTaskActivity;
import net.dorrovel.ddl.android.ui.page.PageExportActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AgentTest extends MoreBase {

	/** The app downloads the team file of that title (the agent reports the user's downloads). */
	void download(String title) throws Exception {
		// downFile is given only the item id and type; the stream in the returned map is closed
		// once the call returns.
		Document doc = new Document();
		doc.setItemId(server.findByTitle("physics", title).rid);
		doc.setItemType("DFile");
		Map<String, Object> map = app().downFile(doc, null);
		((InputStream) map.get("stream")).close();
	}

	String row(ListView lv, int i, int id) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void agentListShowsWhatTheAgentReports() throws Exception {
		signIn("alice", "alice123");
		download("report.pdf");
		download("组会纪要.txt");
		String rid = server.findByTitle("physics", "report.pdf").rid;
		// report.pdf is deleted after its download and is the entry later shown as failed; the
		// call's result here is 1.
		assertEquals(1, app().delePage(rid, rid, "DFile"));

		// the agent probe never authorizes: the host-started screen fetches nothing
		AgentTaskActivity screen = start(AgentTaskActivity.class, new Intent(app(), AgentTaskActivity.class));
		final ListView lv = (ListView) screen.findViewById(R.id.task_lv);
		// Without authorization the list stays empty and the bottom bar is hidden.
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.task_bottom).getVisibility());

		// an authorized agent (the router is the host's part)
		app().setAuthAgent(true);
		screen = start(AgentTaskActivity.class, new Intent(app(), AgentTaskActivity.class));
		final ListView list = (ListView) screen.findViewById(R.id.task_lv);
		// Both downloads appear, the later one first.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("组会纪要.txt", row(list, 0, R.id.page_title));
		assertEquals("下载完成，可导出", row(list, 0, R.id.progress_tv));
		assertEquals("report.pdf", row(list, 1, R.id.page_title));
		assertEquals("下载失败", row(list, 1, R.id.progress_tv));

		// Position 1 is the failed entry and only raises a toast; position 0, the finished one,
		// starts the export screen with isAgent set.
		list.performItemClick(null, 1, 0);
		assertEquals("文件下载未完成，不能导出到本地", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 0, 0);
		Intent export = nextStarted(screen);
		assertEquals(PageExportActivity.class.getName(), export.getComponent().getClassName());
		assertTrue(export.getBooleanExtra("isAgent", false));
		assertEquals("组会纪要.txt", ((Document) export.getSerializableExtra("doc")).getTitle());
	}
}
