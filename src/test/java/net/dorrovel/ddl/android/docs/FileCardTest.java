package net.dorrovel.ddl.android.docs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.page.PageDetailActivity;
import net.dorrovel.ddl.android.ui.page.PageFileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 16: the file card. No caller opens the detail screen for a file, so the host starts it with
 * the extra its code reads: "doc", a file of the team as the server lists it.
 */
public class FileCardTest extends DocsBase {

	@Test
	public void viewOnTheFileCardOpensTheFile() throws Exception {
		signIn("alice", "alice123");
		installViewer();
		List<Document> found = new ArrayList<Document>();
		app().searchPage(found, "组会纪要", 10, 0);
		Intent host = new Intent(app(), PageDetailActivity.class).putExtra("doc", found.get(0));
		ActivityController<PageDetailActivity> shown = Robolectric.buildActivity(PageDetailActivity.class, host).setup();
		PageDetailActivity detail = shown.get();
		assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PageFileFragment);
		assertEquals("组会纪要.txt", ((TextView) detail.findViewById(R.id.file_name)).getText().toString());
		// rebuilt after the process was killed, the screen shows the same card
		Bundle saved = new Bundle();
		shown.saveInstanceState(saved);
		PageDetailActivity again = Robolectric.buildActivity(PageDetailActivity.class, host).setup(saved).get();
		assertEquals("组会纪要.txt", ((TextView) again.findViewById(R.id.file_name)).getText().toString());

		detail.findViewById(R.id.file_down).performClick();
		Intent view = nextStartedByApp();
		assertEquals("text/plain", view.getType());
		assertArrayEquals(server.findByTitle("physics", "组会纪要.txt").bytes,
				Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}
}
