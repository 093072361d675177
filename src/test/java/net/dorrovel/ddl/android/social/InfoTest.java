/*
 * Opens InfoActivity for member 102 and checks that the title and both info lists are filled from
 * the server's profile.
 */
package net.dorrovel.ddl.android.social;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.ui.page.InfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoTest extends SocialBase {

	private static List<String> cells(InfoActivity a, int id) {
		ListAdapter rows = ((ListView) a.findViewById(id)).getAdapter();
		List<String> out = new ArrayList<String>();
		// A list with no adapter yet yields an empty result, which the waitFor below treats as not
		// loaded.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
			// Each row is read as a map and flattened to "title=content", so a whole list compares
			// as one string.
			out.add(row.get("title") + "=" + row.get("content"));
		}
		return out;
	}

	@Test
	public void contactCardShowsProfileFromServer() throws Exception {
		signIn("alice", "alice123");
		// The name extra has surrounding spaces; the title must show it trimmed to 李四.
		Intent intent = new Intent(app(), InfoActivity.class).putExtra("id", "102").putExtra("name", " 李四 ");
		final InfoActivity a = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		assertEquals("李四", ((TextView) a.findViewById(R.id.title_text)).getText().toString());
		waitFor(() -> !cells(a, R.id.info_base).isEmpty());
		assertEquals("[单位=示例研究所, 部门=化学系, 地址=北京市海淀区示例路2号]", cells(a, R.id.info_base).toString());
		assertEquals("[邮箱=bob@example.org, 电话=010-62600002, 手机=13800000002, QQ=100002, 微博=weibo.example/lisi]",
				cells(a, R.id.info_contact).toString());
	}
}
