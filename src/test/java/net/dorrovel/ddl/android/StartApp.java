/*
 * Runs the app by hand against a replacement server and reports where it lands. main starts the
 * server and puts its base address in the ddl.server system property before JUnit runs Screen, so
 * the app code inside that run sees the address. Screen.start may sign in first. It then builds
 * the launcher activity and keeps building each activity the current one starts, until one starts
 * nothing within the polling window. The last screen's name, its visible texts and a PNG of its
 * window are the output. main prints any failure traces, stops the server and exits with 0 or 1.
 */
package net.dorrovel.ddl.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.UserEntity;
import net.dorrovel.ddl.stub.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the replacement server, points the app at it, runs the launcher
 * activity under Robolectric, follows the screens it opens, then prints the screen that shows, its
 * visible texts, and saves a screenshot under target/. -Dstart.user/-Dstart.password sign in first.
 */
public class StartApp {

	public static void main(String[] args) {
		StubServer server = StubServer.start(0);
		System.setProperty("ddl.server", server.base());
		System.out.println("replacement server at " + server.base());
		// runClasses honours Screen's @RunWith, so the test body runs inside Robolectric's Android
		// environment rather than plain JUnit.
		Result result = JUnitCore.runClasses(Screen.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The server is stopped before System.exit, because exit ends the JVM and nothing after it
		// runs.
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * NATIVE graphics makes Canvas drawing produce real pixels, which the screenshot at the end
	 * needs.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {

		@Test
		public void start() throws Exception {
			// The empty default means no sign-in step unless start.user is given.
			String user = System.getProperty("start.user", "");
			if (!user.isEmpty()) {
				UserEntity entity = AppContext.getInstance().login(user, System.getProperty("start.password"));
				System.out.println(entity.isLoginSucc() ? "signed in as " + user : "sign-in refused: " + entity.getMessage());
			}
			Activity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
			Intent next;
			while ((next = nextStarted(activity)) != null) {
				// The started class is looked up by name; asSubclass throws ClassCastException if
				// it is not an Activity.
				Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				// Building with the started intent hands its extras to the next screen, as a real
				// start would.
				activity = Robolectric.buildActivity(screen, next).setup().get();
			}
			String name = activity.getClass().getSimpleName();
			// A TabActivity shows its tabs as child activities, so the current child names the tab
			// on display.
			if (activity instanceof TabActivity) {
				name += " / tab " + ((TabActivity) activity).getLocalActivityManager().getCurrentActivity().getClass().getSimpleName();
			}
			System.out.println("screen: " + name);
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			// The bitmap takes the decor view's laid-out size; createBitmap throws
			// IllegalArgumentException if either side is 0.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// FileOutputStream throws FileNotFoundException when the target directory does not
			// exist.
			File file = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + file.getAbsolutePath());
		}

		/** Lets the screen run for up to 4 s (splash timer, loads) and returns what it started next. */
		private Intent nextStarted(Activity activity) throws InterruptedException {
			// 200 passes of at most 20 ms each bound the wait at about 4 s; each pass first runs
			// the main looper's pending tasks, such as a splash timer that is due.
			for (int i = 0; i < 200; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent next = shadowOf(activity).getNextStartedActivity();
				// getNextStartedActivity removes the intent it returns, so an intent without a
				// component is dropped and polling goes on.
				if (next != null && next.getComponent() != null) {
					return next;
				}
				Thread.sleep(20);
			}
			return null;
		}

		private void printTexts(View view) {
			// isShown is false when this view or any ancestor is not visible, so a hidden subtree
			// is skipped whole.
			if (!view.isShown()) {
				return;
			}
			// Texts come out depth-first in child order, so the printout follows the layout tree.
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  text: " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					printTexts(group.getChildAt(i));
				}
			}
		}
	}
}
