package net.dorrovel.ddl.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import net.dorrovel.ddl.android.app.AppManager;

/**
 * Common base of the plain screens. Each screen is put on the AppManager stack while it lives, so
 * AppManager.getActivity() is the current screen (DialogUtils builds its dialogs on it) and
 * AppContext.exit can finish them all.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every screen draws its own title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppManager.getAppManger().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManger().finishActivity(this);
		super.onDestroy();
	}
}
