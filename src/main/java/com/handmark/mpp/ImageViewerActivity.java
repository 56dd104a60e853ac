/*
 * Pages through the images of one story or one bookmark in a ContentViewGroup fed by an
 * ImageViewerAdapter, with an "n of total" counter, caption toggling and a timed slide show.
 * onStart picks the source from intent extras and finishes if the cache no longer has it; onResume
 * moves to the saved screen and restarts a show that was running. A SlideShow thread moves on one
 * screen every 2.5 seconds by posting NextScreen to the UI thread. The static sThreadRunning flag
 * and mSlideShow are shared by the activity and that thread, and the screen and running state are
 * saved across recreation.
 */
package com.handmark.mpp;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ImageViewerAdapter;

public class ImageViewerActivity extends BaseActivity implements ContentViewGroup.ViewChangeListener{

	public static final String TAG = "mpp:ImageViewerActivity";  
	
	public ImageViewerActivity() {
		super();
		setActivityLayoutId(R.layout.imageviewer);
	}

	private ImageViewerAdapter mAdapter;
	private ContentViewGroup mImageLayout;
	/**
	 * "" means not yet read; onStart takes the value from the intent only while it is still "".
	 */
	private String storyId = "";
	private String bookmarkId = "";
	private Boolean mShowStoryImages = false;
	/**
	 * Static, so the thread and its flag outlive a single activity instance across recreation.
	 */
	private static SlideShow mSlideShow = null;
	private static boolean sThreadRunning = false;
	/**
	 * -1 only until onCreate sets 0 or the saved screen.
	 */
	private int mCurrentScreen = -1;
	private int mSize = 0;
	private TextView mImageCountView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
			
		mImageCountView = ((TextView) findViewById(R.id.title_count));
		
		if(savedInstanceState != null) {
			mCurrentScreen = savedInstanceState.getInt("currentScreen");
			// Restoring the running flag lets onResume start a new show after recreation.
			sThreadRunning = savedInstanceState.getBoolean("slideShowRunning");
		} else {
			mCurrentScreen = 0;
			sThreadRunning = false;
		}
		
	}


	@Override
	protected void onStart() {
		if("".equals(bookmarkId)) {
			bookmarkId = getIntent().getStringExtra("BOOKMARK_ID");
		}
		if("".equals(storyId)) {
			storyId = getIntent().getStringExtra("STORY_ID");
		}

		mShowStoryImages  = getIntent().getBooleanExtra("STORY_IMAGES",false);
		
		if(mShowStoryImages) {
			Story story = ItemsDataCache.getInstance().FindStory(storyId);
			if (story != null) {
				setTitleText(story.Title);
		    	// After 3000 ms mUpdateTitle calls resetTitle, so the story title is shown only
		    	// briefly.
		    	mHandler.postDelayed(mUpdateTitle,3000);
				mAdapter = new ImageViewerAdapter(ImageViewerActivity.this, storyId );
			}			
		} else {
			BookmarkItem bookmark = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);
			if (bookmark != null) {
				mAdapter = new ImageViewerAdapter(ImageViewerActivity.this,bookmark);
			}
		}
		
		// A story or bookmark that the cache no longer holds has no images to show.
		if (mAdapter == null) {
			super.onStart();
			finish();
			return;
		}
		mSize = mAdapter.getCount();
		
		// 0 counts as no position chosen, so the adapter's first item for the story is used; a
		// saved screen of 0 takes this path too.
		if (mCurrentScreen == 0) {
			mCurrentScreen = mAdapter.getFirstItemForStory(storyId);
		}
		
		mImageLayout = (ContentViewGroup) findViewById(R.id.content_layout);
		mImageLayout.setAdapter(mAdapter);
		mImageLayout.setViewChangeListener(this);

		super.onStart();
	}
	
	@Override
	protected void onResume() {
		// The flag is cleared first so onToggleSlideShow takes its start branch and creates a new
		// thread.
		if (sThreadRunning) {
			sThreadRunning = false;
			onToggleSlideShow();
		}
		mImageLayout.setCurrentScreen(mCurrentScreen);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (sThreadRunning) {
			mSlideShow.Abort();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The thread is stopped but sThreadRunning is left as it was, so the saved flag still
		// records a running show and onResume restarts it.
		if (mSlideShow != null) {
			mSlideShow.Abort();
		}
        outState.putInt("currentScreen", mImageLayout.getCurrentScreen());
        outState.putBoolean("slideShowRunning", sThreadRunning);
	}


	public void onFinishedScroll(View v) {
		// Screen index is 0-based, so with index 2 and mSize 10 the counter reads "3 of 10" using
		// the "of" string.
		int itemNumber = mImageLayout.getCurrentScreen() + 1;										
		String string = ImageViewerActivity.this.getResources().getString(R.string.of);
		int mSize = ImageViewerActivity.this.mSize;
		mImageCountView.setText(itemNumber + " " + string + " " + mSize);
		// Tapping the image area toggles captions, wired once the first scroll has finished.
		mImageLayout.setOnClickListener(onClickToggleCaption);
	}

	public int getCurrentScreen() {
		return mImageLayout.getCurrentScreen();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.images_options_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem item = menu.findItem(R.id.caption);		
		if (item != null) {
			// An enclosure with empty content has no caption, so the caption item is disabled for
			// that image.
			Enclosure encl = (Enclosure)mAdapter.getItem(mImageLayout.getCurrentScreen());
			if (encl != null) {
				if (encl.getContent().equals("")) {				
					item.setTitle(R.string.image_show_caption);
					item.setEnabled(false);					
				} else {
					item.setEnabled(true);
					if(mAdapter.getCaption()) {
						item.setTitle(R.string.image_hide_caption);
					} else {
						item.setTitle(R.string.image_show_caption);
					}
				}
			}
		}
		item = menu.findItem(R.id.slide_show);
		if (item != null) {
			if (sThreadRunning) {
				item.setTitle(R.string.image_stop_slide);
			} else {
				item.setTitle(R.string.image_start_slide);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {	
    	Story story = null;
        switch (item.getItemId()) {
            case R.id.share:
            	story = ItemsDataCache.getInstance().FindStory(storyId);
            	Utils.ShareStory(ImageViewerActivity.this,story);
                break;
            case R.id.caption:
            	onToggleCaption();
            	break;
            case R.id.slide_show:
            	onToggleSlideShow();
            	break;
        }
        return super.onOptionsItemSelected(item);
    }
       

    OnClickListener onClickToggleCaption = new OnClickListener(){
		public void onClick(View v) {
			onToggleCaption();
			
		}
    };
    
    /**
     * Flips the adapter's caption flag, then shows or hides the caption in every child the layout
     * holds now, with a fade matching the new state.
     */
    public void onToggleCaption() {
    	mAdapter.toggleCaption();
    	int childcount =  mImageLayout.getChildCount();
		for (int i = 0; i < childcount; i++) {
			View currentChild = mImageLayout.getChildAt(i);
			if (currentChild != null) {
				TextView caption = (TextView)currentChild.findViewById(R.id.caption);
				if(caption != null) {
					if(mAdapter.getCaption()) {
						caption.setVisibility(View.VISIBLE);
						caption.startAnimation(AnimationUtils.loadAnimation(ImageViewerActivity.this,
				                	  R.anim.alpha_in_fast));
					} else {
						caption.setVisibility(View.GONE);
						caption.startAnimation(AnimationUtils.loadAnimation(ImageViewerActivity.this,
				                	  R.anim.alpha_out_fast));
					}
				}
			} 
		}
    }
    
    /**
     * Starting always builds a new thread from the current screen; stopping only sets the abort
     * flag on the old one.
     */
    public void onToggleSlideShow() {
    	if (!sThreadRunning) {					
			sThreadRunning = true;
			mSlideShow = new SlideShow();
			mSlideShow.setScreen(getCurrentScreen());
			mSlideShow.start();			
		} else {
			sThreadRunning = false;
			mSlideShow.Abort();
		}
    }
    
    /**
     * size is copied from mSize when the thread is built, so it bounds the show to the image count
     * known at that moment.
     */
    public class SlideShow extends Thread {
		
    	private int currentScreen = 0;
		private int size = mSize;
		private volatile boolean bAbort = false;

		public void Abort() {
			bAbort  = true;
		}

		public void setScreen(int screen) {
			currentScreen = screen;
		}

		public void run() {
			// The first post repeats the current screen. Starting at screen 3 with size 5: at 2.5
			// s it posts 3, at 5 s it posts 4, then currentScreen is 5 and the loop ends.
			while (!bAbort && currentScreen < size) {	
				try {				
					sleep(2500);
					if(!bAbort) {
						runOnUiThread(new NextScreen(currentScreen));
						currentScreen++;
					}					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A show that ran to its last image is over; a stopped one keeps the flag as it is.
			if (!bAbort)
				sThreadRunning = false;
		}
    }
    
    /**
     * Posted to the UI thread by SlideShow to jump to one screen with a fade-in.
     */
    class NextScreen implements Runnable {
		int mScreen = 0;
		NextScreen(int screen) {
			mScreen = screen;
		}
		public void run() {
			mImageLayout.setCurrentScreen(mScreen);					
			mImageLayout.startAnimation(AnimationUtils.loadAnimation(getBaseContext(),
	                  R.anim.alpha_in_fast));
		}		
	}
    
    protected Runnable mUpdateTitle = new Runnable() {
		public void run() {						
        	resetTitle();
		}
	};	
}
