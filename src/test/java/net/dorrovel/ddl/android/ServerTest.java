package net.dorrovel.ddl.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the job tests: the replacement server runs once per sandbox and is reset before each
 * test, and the ddl.server setting points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected static StubServer server;

	@Before
	public void startServer() {
		if (server == null) {
			server = StubServer.start(0);
		} else {
			server.reset();
		}
		System.setProperty("ddl.server", server.base());
	}

	protected AppContext app() {
		return AppContext.getInstance();
	}

	/** Runs the main looper until the condition holds; background threads post their results there. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
