package net.dorrovel.ddl.android.ui.more;

import android.os.Bundle;
import android.widget.TextView;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;

/**
 * 关于: the splash picture with the app's name and version (layout about, as on the splash).
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// The installed package's versionName; the built-in version string when it has none.
		String version = AppContext.getInstance().getPackgeInfo().versionName;
		if (version == null) {
			version = getString(R.string.version);
		}
		((TextView) findViewById(R.id.version)).setText(getString(R.string.scr_about_version, version));
	}
}
