/*
 * Shows one bookmark's stories as swipeable screens. onStart takes the bookmark and starting story
 * from the intent, or from saved state, builds a StoryAdapter and jumps the ContentViewGroup to
 * that story's position. Each time a screen settles, onFinishedScroll updates the position bar,
 * records the story id and asks the view for its details, which lets onSaveInstanceState persist
 * the story on screen. The options menu changes text size, opens the story link or browses feeds.
 * The sliding drawer switches to a group and returns to the content list.
 */
package com.handmark.mpp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ui.BounceInterpolator;
import com.handmark.mpp.ui.EasingType;
import com.handmark.mpp.ui.SlidingPanel;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.DrawerAdapter;
import com.handmark.mpp.widget.DrawerView;
import com.handmark.mpp.widget.ItemView;
import com.handmark.mpp.widget.StockView;
import com.handmark.mpp.widget.StoreView;
import com.handmark.mpp.widget.StoryAdapter;
import com.handmark.mpp.widget.StoryView;

public class ItemViewerActivity extends BaseActivity implements ContentViewGroup.ViewChangeListener {
	private static final String TAG = "mpp:ItemViewerActivity";

	private static final int DIALOG_CAPTION = 1;

	private StoryAdapter mStoryAdapter;

	private ContentViewGroup mStoryLayout;

	/**
	 * Id of the story to show. When it is empty or null, onStart falls back to the "STORY_ID"
	 * intent extra; once a screen settles it tracks the story on screen.
	 */
	private String storyID = "";
	private String bookmarkId = "";
	private String itemsOrder = "";

	/**
	 * Cleared just before finish() when leaving through the drawer, so onSaveInstanceState then
	 * writes no story or order.
	 */
	protected boolean saveStoryState = true;

	private BookmarkItem mBookmarkItem = null;

	private DrawerView mDrawerView;
	private SlidingPanel mPanel;

	public ItemViewerActivity() {
		setActivityLayoutId(R.layout.story);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPanel = (SlidingPanel) findViewById(R.id.sliding_panel);

		mDrawerView = (DrawerView) findViewById(R.id.category_list);
		mDrawerView.setOnItemClickListener(categoryOnClickListener);

		mPanel.setInterpolator(new BounceInterpolator(EasingType.Type.OUT));

		Button moreCategories = (Button) findViewById(R.id.more_categories);
		moreCategories.setOnClickListener(onClickMoreCategories);

		View bottomBar = findViewById(R.id.bottom_bar);
		if (!AppSettings.getInstance(getApplication()).getIsBrowseable()) {
			bottomBar.setVisibility(View.GONE);
		}

		// Restored values take priority over the intent, because onStart reads the intent extras
		// only when these fields are still null or empty.
		if (savedInstanceState != null) {
			storyID = savedInstanceState.getString("STORY_ID");
			itemsOrder = savedInstanceState.getString("ITEMS_ORDER");
		} else {
			storyID = "";
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		mDrawerView.init();

		// The null checks on mBookmarkItem and mStoryAdapter keep a restart after onStop from
		// repeating setup. The bookmark label stays as the title for 3000 ms before mUpdateTitle
		// resets it.
		if (mBookmarkItem == null) {
			bookmarkId = getIntent().getStringExtra("BOOKMARK_ID");

			mBookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);
			if (mBookmarkItem != null) {
				setTitleText(mBookmarkItem.Label);
				mHandler.postDelayed(mUpdateTitle, 3000);
			}
		}

		if (storyID == null || storyID.equals(""))
			storyID = getIntent().getStringExtra("STORY_ID");

		if (itemsOrder == null || itemsOrder.length() == 0)
			itemsOrder = getIntent().getStringExtra("ITEMS_ORDER");

		// Built once per instance and nulled in onDestroy. With zero stories no current screen is
		// chosen and no realignment is posted.
		if (mStoryAdapter == null) {
			mStoryAdapter = new StoryAdapter(this, bookmarkId, itemsOrder);

			mStoryLayout = (ContentViewGroup) findViewById(R.id.story_layout);
			mStoryLayout.setAdapter(mStoryAdapter);
			mStoryLayout.setViewChangeListener(this);

			if (mStoryAdapter.getCount() > 0) {
				mStoryLayout.setCurrentScreen(mStoryAdapter.getItemPosition(storyID));
				// The 100 ms delay lets layout finish before mAdjustOrientation scrolls to the
				// chosen screen.
				mHandler.postDelayed(mAdjustOrientation, 100);
			}
		}
	}

	public View getCurrentView()
	{
		return mStoryLayout.getCurrentScreenView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the id at the current screen index, not the storyID field, so it matches what is
		// visible even if no scroll has finished yet.
		if (saveStoryState)
		{
			String story_id = mStoryAdapter.getStoryId(mStoryLayout.getCurrentScreen());
			outState.putString("STORY_ID", story_id);
			if (itemsOrder != null && itemsOrder.length() > 0)
				outState.putString("ITEMS_ORDER", itemsOrder);
		}
	}

	@Override
	public void onStop() {
		// Flushes view reports recorded through reportViews in onFinishedScroll whenever the
		// activity leaves the screen.
		ItemsDataCache.getInstance().saveReports();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		mStoryAdapter = null;
		super.onDestroy();
	}

	protected Runnable mUpdateTitle = new Runnable() {
		public void run() {
			resetTitle();
		}
	};

	Runnable mAdjustOrientation = new Runnable() {
		public void run() {
			mStoryLayout.scrollToScreen(mStoryLayout.getCurrentScreen());
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a rotation or other change the current screen is scrolled to again after 100 ms,
		// so it stays aligned with the new layout.
		mHandler.postDelayed(mAdjustOrientation, 100);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.story_options_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		
		item = menu.findItem(R.id.browse_feeds);
		if (item != null)
			item.setVisible(AppSettings.getInstance(getApplication()).getIsBrowseable());

		item = menu.findItem(R.id.get_all_stories);
		if (item != null)
			item.setVisible(com.handmark.mpp.data.Configuration.isFullStorySupported() && AppSettings.getInstance(this).premiumFeaturesAllowed());

		item = menu.findItem(R.id.open_in_browser);
		if (item != null) {
			View view = mStoryLayout.getCurrentScreenView();
			// Open in browser is hidden only for an ItemView whose story has an empty Link. For
			// other views its visibility is left unchanged.
			if (view instanceof ItemView) {
				ItemView cs = (ItemView) view;
				Story story = cs.getNewsItem();
				item.setVisible(!(story.Link.length() == 0));
			}
		}
		
		return super.onPrepareOptionsMenu(menu);

	}

	protected void onGotoCategories() {

		Intent intent = new Intent(this, BrowseActivity.class);
		startActivity(intent);
	}

	protected void onOpenInBrowser() {
		View view = mStoryLayout.getCurrentScreenView();

		if (view instanceof StoryView) {
			StoryView cs = (StoryView) view;
			Story story = cs.getNewsItem();
			Intent browseIntent = new Intent(Intent.ACTION_VIEW);
			Uri url = Uri.parse(story.Link);
			browseIntent.setData(url);

			startActivity(browseIntent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Read before the switch because only the help entry uses it.
		String catID = mStoryAdapter.getBookmarkId();
		switch (item.getItemId()) {
		case R.id.get_all_stories:
			Intent intent = new Intent(this, BoardingCallActivity.class);
			startActivity(intent);
			break;
		case R.id.browse_feeds:
			onGotoCategories();
			break;
		case R.id.help:
			Utils.showHelp(this, catID);
			break;
		case R.id.open_in_browser:
			onOpenInBrowser();
			break;
		// Each size entry stores a point size as a string, for example "14.0" for normal, then
		// redraws the screens.
		case R.id.tiny_text:
			refreshContent("8.0");
			break;
		case R.id.small_text:
			refreshContent("12.0");
			break;
		case R.id.normal_text:
			refreshContent("14.0");
			break;
		case R.id.large_text:
			refreshContent("18.0");
			break;
		case R.id.huge_text:
			refreshContent("22.0");
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the size in settings, drops every screen view, then selects the same index again, so
	 * the reader stays on the same story while views are made with the new size.
	 */
	void refreshContent(String size) {
		AppSettings.getInstance(getApplication()).setTextSize(size);
		int currentScreen = mStoryLayout.getCurrentScreen();
		mStoryLayout.removeAllViews();
		mStoryLayout.setCurrentScreen(currentScreen);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Init factory
		LayoutInflater factory = LayoutInflater.from(this);

		View view = mStoryLayout.getCurrentScreenView();
		// Returns null when the visible screen is not a StoryView or the id is not DIALOG_CAPTION.
		if (view instanceof StoryView) {
			StoryView cs = (StoryView) view;
			Story item = cs.getNewsItem();
			switch (id) {
			case DIALOG_CAPTION: {
				View textEntryView = factory.inflate(R.layout.simple_white_text, null);
				TextView tView = (TextView) textEntryView.findViewById(R.id.simple_text);
				tView.setText(item.ImageCaption);

				return new AlertDialog.Builder(this).setTitle(item.Title).setIcon(android.R.drawable.ic_dialog_info)
						.setView(textEntryView)
						.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).create(); // End alertDialog
			}
			}
		}

		return null;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		View view = mStoryLayout.getCurrentScreenView();
		if (view instanceof StoryView) {
			StoryView cs = (StoryView) view;

			switch (item.getItemId()) {
			case R.id.slide_show:
				cs.viewFullImages();
				break;

			case R.id.zoom_image:
				cs.handleZoomImage();
				break;

			case R.id.view_caption:
				// Built again each time, for the story on screen now.
				removeDialog(DIALOG_CAPTION);
				showDialog(DIALOG_CAPTION);
				break;

			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called when the content group finishes scrolling to a screen. The action bar is shown first,
	 * and a StoryView without video that is not a schedule then removes it again. Only a StoryView
	 * reports the view against mBookmarkItem. StockView and StoreView just update the position
	 * bar, the id and the details.
	 */
	@Override
	public void onFinishedScroll(View v) {
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.action_bar);
		ll.setVisibility(View.VISIBLE);
		if (v instanceof StoryView) {
			StoryView sView = (StoryView) v;
			LinearLayout listLayout = (LinearLayout) findViewById(R.id.story_position_container);
			// The progress bar gets the story index and the adapter's total count, for example
			// index 2 of 10.
			Utils.setProgressBar(listLayout, sView.getStoryIdx(), mStoryAdapter.getCount(), this);

			Story item = sView.getNewsItem();
			if (item != null)
				storyID = item.Id;
			sView.requestItemDetails();

			if (item != null) {
				if (!item.HasVideo && !item.isSchedule())
					sView.removeActionBar();

				item.reportViews(mBookmarkItem);
			}
		} else if (v instanceof StockView) {
			StockView sView = (StockView) v;
			LinearLayout listLayout = (LinearLayout) findViewById(R.id.story_position_container);
			Utils.setProgressBar(listLayout, sView.getStoryIdx(), mStoryAdapter.getCount(), this);

			Story item = sView.getNewsItem();
			if (item != null)
				storyID = item.Id;
			sView.requestItemDetails();
		} else if (v instanceof StoreView) {
			StoreView sView = (StoreView) v;
			LinearLayout listLayout = (LinearLayout) findViewById(R.id.story_position_container);
			Utils.setProgressBar(listLayout, sView.getStoryIdx(), mStoryAdapter.getCount(), this);

			Story item = sView.getNewsItem();
			if (item != null)
				storyID = item.Id;
			sView.requestItemDetails();
		}
	}

	View.OnClickListener onClickMoreCategories = new View.OnClickListener() {
		public void onClick(View v) {
			// Toggles the drawer state before opening the browse screen.
			mPanel.setOpen(!mPanel.isOpen(), false);
			Intent intent = new Intent(ItemViewerActivity.this, BrowseActivity.class);
			startActivity(intent);
		}
	};

	AdapterView.OnItemClickListener categoryOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DrawerAdapter adapter = mDrawerView.getAdapter();
			Object item = adapter.getItem(position);
			mPanel.setOpen(!mPanel.isOpen(), false);
			if (item != null) {
				String groupId = "";
				if (item instanceof GroupListItem) {
					GroupListItem grp = (GroupListItem) item;
					groupId = grp.Id;
				}
				// Only drawer entries that are GroupListItem with a non-empty Id act. Any other
				// entry just toggles the panel.
				if (groupId.length() > 0) {
					// forcing parent account content refresh
					GroupDataCache.getInstance().setParentAccountModifiedFlag();
					ItemsDataCache.getInstance().setTopBookmark(getBaseContext(), groupId, true);
					Intent intent = new Intent(getBaseContext(), ContentListActivity.class);
					// CLEAR_TOP returns to an existing content list, clearing screens above it.
					// resetPosition asks it to start from the top, and this activity finishes
					// without saving its story state.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("resetPosition", true);
					startActivity(intent);
					saveStoryState = false;
					finish();
				}
			}

		}
	};
}
