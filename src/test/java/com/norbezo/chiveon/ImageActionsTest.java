/*
 * Drives the launched app to the first gallery's list rows and checks what its image actions do.
 * Tapping a row opens FullScreenImageActivity_, whose pager starts at that row and loads full-size
 * images. Save downloads into Pictures/Chiveon, showing a progress dialog and then a toast. A
 * failing DownloadFragment_ toasts its error, and a cancelled one leaves no file. Share starts a
 * chooser over a text send. Each test first calls openFirstGallery, which fills the activity and
 * list fields that row and page read, so those helpers work only after it.
 */
package com.norbezo.chiveon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.norbezo.chiveon.provider.ImageProvider;
import com.norbezo.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J7 full screen pager, J8 save (and its failure and cancel), J9 share, from the first gallery's rows. */
@RunWith(RobolectricTestRunner.class)
public class ImageActionsTest {

	/**
	 * Prefix of the image URLs in the first gallery; the full-size URLs that the pager and share
	 * use are this prefix plus the file name.
	 */
	private static final String UPLOADS = "http://thechive.example/wp-content/uploads/";

	private ImageSliderActivity activity;
	private ImageListFragment list;

	/** Launches the app and waits until the first gallery shows its image rows. */
	private void openFirstGallery() throws Exception {
		// TestSupport.launch starts the manifest's launcher activity, which this cast takes to be
		// ImageSliderActivity.
		activity = (ImageSliderActivity) TestSupport.launch().get();
		// The list fragment appears in R.id.root only once the feed has loaded, and its adapter
		// only once the gallery's images arrive, so both are polled rather than read once.
		TestSupport.waitUntil(() -> {
			list = (ImageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root);
			return list != null && list.list.getAdapter() != null;
		});
	}

	private View row(int position) {
		// Builds a fresh row from the adapter instead of reading a laid-out child, so its buttons
		// exist even before layout; a null convertView means no view is reused.
		return list.list.getAdapter().getView(position, null, list.list);
	}

	private static File saved(String name) {
		// The path the save action is expected to write: the public Pictures directory, then a
		// Chiveon folder, then the image's file name.
		return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Chiveon"), name);
	}

	private FullScreenFragment page(ViewPager pager, int position) {
		// FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for that
		// position, so this reaches the live page rather than a new one.
		return (FullScreenFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
	}

	@Test
	public void tappingAnImageOpensTheFullScreenPagerAtItAndBackAnimates() throws Exception {
		openFirstGallery();
		// Position and id 1 pick the second row; Robolectric only records the started intent, so
		// the full screen activity is built by hand from it.
		list.list.performItemClick(row(1), 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullScreenImageActivity_.class.getName(), started.getComponent().getClassName());

		FullScreenImageActivity full = Robolectric.buildActivity(FullScreenImageActivity_.class, started).setup().get();
		// The pager holds all three images of the first gallery and opens on the tapped one.
		assertEquals(3, full.pager.getAdapter().getCount());
		assertEquals(1, full.pager.getCurrentItem());
		// each page loads the full image, not the resized one the rows show
		assertEquals(UPLOADS + "desk-lamp.jpg",
				ReflectionHelpers.getField(page(full.pager, 1).imageView, "currentUrl").toString());
		full.pager.setCurrentItem(2);
		// Page 2 loads only after the pager moves to it, so the test waits for its image to be set
		// before reading currentUrl.
		TestSupport.waitUntil(() -> page(full.pager, 2).imageView.isSetted());
		assertEquals(UPLOADS + "sunset-disc.jpg",
				ReflectionHelpers.getField(page(full.pager, 2).imageView, "currentUrl").toString());

		full.onBackPressed();
		assertTrue(full.isFinishing());
		// Back must finish the activity and queue exactly these enter and exit animations.
		assertEquals(R.anim.open_scale_fade, shadowOf(full).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.close_rotate, shadowOf(full).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void theFullScreenImageKeepsItsProportions() throws Exception {
		openFirstGallery();
		list.list.performItemClick(row(1), 1, 1);
		FullScreenImageActivity full = Robolectric.buildActivity(FullScreenImageActivity_.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		TestSupport.waitUntil(() -> page(full.pager, 1).imageView.isSetted());
		ImageView image = page(full.pager, 1).imageView.findViewById(R.id.jarvis_image_view_image);
		// CENTER_INSIDE fits the image within the page without cropping and keeps its aspect
		// ratio.
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, image.getScaleType());
	}

	@Test
	public void saveDownloadsTheImageIntoPicturesWithProgressAndToast() throws Exception {
		openFirstGallery();
		// Row 0 is the coffee-cup image; its save button starts the download, whose outcome
		// arrives as a toast.
		row(0).findViewById(R.id.save).performClick();
		File file = saved("coffee-cup.jpg");
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Saved to " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		// A byte-for-byte comparison with the file StubServer serves from its data folder, so a
		// partial or re-encoded download fails.
		assertArrayEquals(Files.readAllBytes(new File(StubServer.DATA, "www/thechive.example/wp-content/uploads/coffee-cup.jpg").toPath()),
				Files.readAllBytes(file.toPath()));
		// the progress dialog showed while it downloaded and went with the fragment
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Once done, the fragment is gone from the manager under the tag DOWNLOAD, and its dialog
		// with it.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("DOWNLOAD"));
	}

	@Test
	public void saveFailureToastsTheErrorAndCancelLeavesNoPartialFile() throws Exception {
		openFirstGallery();
		// StubServer has no such file, so the download fails and the toast must carry the
		// save_error string.
		DownloadFragment_.builder().image(new ImageProvider.Image(1, "gone", UPLOADS + "missing.jpg")).build()
				.show(activity.getSupportFragmentManager(), "DOWNLOAD");
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());

		// Reset so that shownToastCount below counts only the toasts of the cancelled download.
		ShadowToast.reset();
		// StubServer.slow(100) is set so the download is still running when the file first grows;
		// the finally sets it back to 0 so later tests are unaffected.
		StubServer.slow(100);
		try {
			DownloadFragment cancelled = DownloadFragment_.builder()
					.image(new ImageProvider.Image(2, "sample", "http://localhost/files/sample.bin")).build();
			cancelled.show(activity.getSupportFragmentManager(), "CANCEL");
			File file = saved("sample.bin");
			// A non-empty file proves the download had started writing before the cancel.
			TestSupport.waitUntil(() -> file.length() > 0);
			cancelled.getDialog().cancel();
			// Cancelling must delete the partial file and show no toast at all, neither success
			// nor error.
			TestSupport.waitUntil(() -> !file.exists());
			assertEquals(0, ShadowToast.shownToastCount());
		} finally {
			StubServer.slow(0);
		}
	}

	@Test
	public void shareStartsAChooserOverATextSendWithTheImageUrl() throws Exception {
		openFirstGallery();
		row(0).findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(activity.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the share_text format filled with the full-size URL; nothing is attached.
		assertEquals(activity.getString(R.string.share_text, UPLOADS + "coffee-cup.jpg"), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
