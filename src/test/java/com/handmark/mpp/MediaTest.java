/*
 * Robolectric tests of media in the app: headline thumbnails, story images with zoom and caption,
 * the full-screen photo viewer with its slide show, and video playback. Each test starts from the
 * headlines screen HeadlinesScreen prepares against the stub server. Results are read from image
 * bitmaps, view text, started intents, the shadow of the VideoView and the stub server's request
 * log. The video tests set the "wl" preference to make the user a subscriber.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.widget.ContentListLayout;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.StoryView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;


public class MediaTest extends HeadlinesScreen {
	/**
	 * Returns null when the view holds no drawable or one that is not a BitmapDrawable, so waits
	 * can poll before an image is loaded.
	 */
	private static Bitmap bitmap(ImageView v) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void headlineThumbnailIsFetchedAtListSizeAndShown() throws Exception {
		ContentListLayout page = list.getContentView();
		// The row view is rebuilt on each poll until its thumbnail is 150 by 113 pixels. The
		// request log shows the image was asked for inside a 150 by 150 box.
		AppHost.waitFor(() -> {
			View row = AppHost.rowView(page, AppHost.row(page, "Council approves riverside park"));
			Bitmap b = bitmap((ImageView) row.findViewById(R.id.headline_image));
			return b != null && b.getWidth() == 150 && b.getHeight() == 113;
		});
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("img/9001.png") && r.contains("w=[150], h=[150]")));
	}

	@Test
	public void storyImageZoomsAndShowsItsCaption() throws Exception {
		ItemViewerActivity viewer = openStory("Council approves riverside park");
		StoryView page = (StoryView) viewer.getCurrentView();
		ImageView image = (ImageView) page.findViewById(R.id.story_image);
		// Both the shown bitmap and the story's own first-image bitmap must exist before zooming,
		// so the zoomed image has a source.
		AppHost.waitFor(() -> bitmap(image) != null && page.getNewsItem().getFirstImage().getBitmap() != null);
		int thumbWidth = bitmap(image).getWidth();
		// Zoom toggles: the first selection widens the image past the thumbnail width, and the
		// second returns it to that width.
		viewer.onContextItemSelected(new RoboMenuItem(R.id.zoom_image));
		assertTrue(bitmap(image).getWidth() > thumbWidth);
		viewer.onContextItemSelected(new RoboMenuItem(R.id.zoom_image));
		assertEquals(thumbWidth, bitmap(image).getWidth());
		// The caption dialog is titled with the story title and shows the image caption in its
		// simple_text view.
		viewer.onContextItemSelected(new RoboMenuItem(R.id.view_caption));
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Council approves riverside park", AppHost.shadowTitle(ShadowAlertDialog.getLatestAlertDialog()));
		TextView caption = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.simple_text);
		assertEquals("Plan of the park", caption.getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// After a swipe, the caption dialog follows the story now on screen.
		AppHost.swipe((ContentViewGroup) viewer.findViewById(R.id.story_layout), true);
		viewer.onContextItemSelected(new RoboMenuItem(R.id.view_caption));
		assertEquals(((StoryView) viewer.getCurrentView()).getNewsItem().Title, AppHost.shadowTitle(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void photoCategoryOpensFullScreenImagesThatSwipeAndPlayAsSlideShow() throws Exception {
		chooseCategory("Photos");
		AppHost.waitFor(() -> AppHost.shows(list, "Morning at the harbour"));
		// The Photos category also fills the story cache; story 9020 keeps its text with the
		// ampersand as written.
		assertEquals("Boats & gulls before sunrise.", ItemsDataCache.getInstance().FindStory("9020").getStoryText());
		// A photo headline starts ImageViewerActivity, not the story viewer. "Market day" is the
		// second of three images.
		AppHost.click(list.getContentView(), "Market day");
		Intent intent = AppHost.nextStarted(list);
		assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		TextView count = (TextView) viewer.findViewById(R.id.title_count);
		AppHost.waitFor(() -> count.getText().toString().equals("2 of 3"));
		ContentViewGroup pager = (ContentViewGroup) viewer.findViewById(R.id.content_layout);
		AppHost.swipe(pager, true);
		assertEquals("3 of 3", count.getText().toString());
		AppHost.swipe(pager, false);
		assertEquals("2 of 3", count.getText().toString());
		// The viewer is left on image 3 of 3 before the scroll calls below.
		AppHost.swipe(pager, true);
		// a focus move while the pager heads for a page that it has not made yet
		pager.scrollToScreen(0);
		pager.requestFocus();
		pager.scrollToScreen(2);
		// the show goes on from the image on screen, and ends after the last one
		RoboMenu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.slide_show));
		java.util.Set<String> shown = new java.util.HashSet<>();
		// Each poll drives the scroller, records the counter and prepares the menu again. The loop
		// ends when the item shows its start label again, meaning the show has stopped. Because
		// the show started on the last image, only "3 of 3" may have been seen.
		AppHost.waitFor(() -> {
			pager.computeScroll();
			shown.add(count.getText().toString());
			viewer.onPrepareOptionsMenu(menu);
			return viewer.getString(R.string.image_start_slide).equals(menu.findItem(R.id.slide_show).getTitle().toString());
		});
		assertEquals(java.util.Collections.singleton("3 of 3"), shown);
	}

	@Test
	public void imageViewerNeedsOnlyTheStoryAndClosesWhenItIsGone() throws Exception {
		// The intent holds only the story id and the images flag, and the viewer must survive a
		// full stop and restart with it. An id with no cached story makes it finish during create
		// and start.
		Intent photos = new Intent(list, ImageViewerActivity.class).putExtra("STORY_ID", "9020").putExtra("STORY_IMAGES", true);
		ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class, photos).setup();
		viewer.pause().stop().restart().resume();
		assertFalse(viewer.get().isFinishing());
		Intent gone = new Intent(list, ImageViewerActivity.class).putExtra("STORY_ID", "1234").putExtra("STORY_IMAGES", true);
		assertTrue(Robolectric.buildActivity(ImageViewerActivity.class, gone).create().start().get().isFinishing());
	}

	@Test
	public void videoFromTheHeadlineMenuPlaysTheStreamItsServerNames() throws Exception {
		chooseCategory("Technology");
		AppHost.click(list.getContentView(), "Gadgets");
		AppHost.waitFor(() -> AppHost.shows(list, "Pocket solar charger tested"));
		ContentListLayout page = list.getContentView();
		// The headline's play-video item starts the VIEW_VIDEO action. The player ends up on the
		// /media/9007.mp4 address instead of the /video/9007 one the story button sends, as the
		// last test shows.
		list.onContextItemSelected(AppHost.contextItem(R.id.playvideo, page, AppHost.row(page, "Pocket solar charger tested")));
		Intent play = AppHost.nextStarted(list);
		assertEquals("com.handmark.mpp.Fierce.VIEW_VIDEO", play.getAction());
		VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
		VideoView surface = (VideoView) video.findViewById(R.id.surface_view);
		AppHost.waitFor(() -> (server.base() + "/media/9007.mp4").equals(shadowOf(surface).getVideoPath()));
	}

	@Test
	public void videoErrorReplyShowsFailureText() throws Exception {
		// A media_url with a /video path for story 9001 leads to the failure text in the status
		// view.
		Intent play = new Intent("com.handmark.mpp.Fierce.VIEW_VIDEO").putExtra("media_url", server.base() + "/video/9001");
		VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
		TextView status = (TextView) video.findViewById(R.id.status_msg);
		AppHost.waitFor(() -> status.getVisibility() == View.VISIBLE);
		assertEquals(video.getString(R.string.video_failed), status.getText().toString());
	}

	@Test
	public void videoButtonIsPremium() throws Exception {
		chooseCategory("Technology");
		AppHost.click(list.getContentView(), "Gadgets");
		AppHost.waitFor(() -> AppHost.shows(list, "Pocket solar charger tested"));
		ItemViewerActivity locked = openStory("Pocket solar charger tested");
		// In the trial the story's video button is disabled. After "wl" is set and the screen
		// restarts, it launches VIEW_VIDEO with the story's /video address as media_url.
		assertFalse(locked.getCurrentView().findViewById(R.id.story_video).isEnabled());

		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("wl", "1").commit();
		backToHeadlines();
		ItemViewerActivity paid = openStory("Pocket solar charger tested");
		paid.getCurrentView().findViewById(R.id.story_video).performClick();
		Intent play = AppHost.nextStarted(paid);
		assertEquals("com.handmark.mpp.Fierce.VIEW_VIDEO", play.getAction());
		assertEquals(server.base() + "/video/9007", play.getStringExtra("media_url"));
	}
}
