/*
 * Opens a picture row from the Documents list, then builds the gallery from the intent the app
 * started and checks its title, position counter and pages. The pager shows the list's two
 * pictures and swiping to the second updates the header.
 */
package net.dorrovel.ddl.android.docs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.gallery.GalleryActivity;
import net.dorrovel.ddl.android.ui.page.PageFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 13: a picture tapped in the list opens the gallery on it; swiping shows the list's other pictures. */
public class GalleryTest extends DocsBase {

	/**
	 * This throws ClassCastException if the view with that id is not a TextView.
	 */
	private static String text(GalleryActivity g, int id) {
		return ((TextView) g.findViewById(id)).getText().toString();
	}

	/** Every page the pager holds shows its picture. */
	private static boolean picturesShown(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (((ViewGroup) pager.getChildAt(i)).findViewById(R.id.image).getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		// It is true only when every page's image is visible and the pager holds exactly two
		// pages, the two pictures of the list.
		return pager.getChildCount() == 2;
	}

	@Test
	public void aPictureOpensTheGalleryOnItAndSwipingShowsTheOtherOne() throws Exception {
		PageFragment list = openDocuments();
		tap(listOf(list), list.data, "lab-photo.png");
		Intent intent = nextStartedByApp();
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());

		final GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		assertEquals("lab-photo.png", text(gallery, R.id.title_text));
		// The position shown is 1-based: the first of 2 pictures reads "1".
		assertEquals("1", text(gallery, R.id.gallery_pos));
		assertEquals("2", text(gallery, R.id.gallery_total));
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
		waitFor(() -> picturesShown(pager));

		// Moving the pager is enough for the title and position to follow at once; no wait is
		// needed.
		pager.setCurrentItem(1);
		assertEquals("waveform.png", text(gallery, R.id.title_text));
		assertEquals("2", text(gallery, R.id.gallery_pos));
	}
}
