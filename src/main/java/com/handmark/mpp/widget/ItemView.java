/*
 * Abstract vertical layout that shows one story, with an optional action bar and a top ad.
 * Subclasses implement initialize and assign the actionBar, adView and adText widgets.
 * requestItemDetails marks the story read and, when ads are enabled, takes the next ad for the
 * story's bookmark and registers this view as its listener. onAdvertisingItemReady then posts
 * mUpdateAd to the UI thread to fill in the ad image and text. The progress callbacks show the
 * host activity's progress indicator and record the completion code, and the host context must be
 * a BaseActivity.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.ContentUtils;

public abstract class ItemView extends LinearLayout  implements  AdvertisingCache.AdvertisingItemReadyListener, ISupportProgress {

  protected LinearLayout actionBar;
  protected LinearLayout adLayout;
  protected ImageView adView;
  protected TextView adText;

  protected AdvertisingCache.AdvertisingItem mAdItem = null;

  /**
   * Each concrete view sets up its content here; this base class never calls it.
   */
  public abstract void initialize( String bookmark, String name, int idx, int itemType); 

  protected Story mStory = null;
  protected String mBookmark = "";
  protected int mStoryIdx = 0;

  /**
   * Starts false and nothing in this class sets it, so ads are requested only after a subclass
   * turns it on.
   */
  protected boolean mDisplayAds = false;

  protected static final String TITLE = "Label";
  protected static final String WEBVIEWURL = "WebViewUrl";
  protected static final String WHITE_SPACE=" ";

  protected AppSettings mSettings = null;

  /**
   * Bound to the looper of the thread that constructs the view.
   */
  protected Handler mHandler = new Handler();

  public ItemView(Context context) {
	  this(context, null);
  } 

  public ItemView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setOrientation(LinearLayout.VERTICAL);
    // Width wraps its content and height fills the parent.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);

    setLayoutParams(params);

    mSettings = AppSettings.getInstance(context.getApplicationContext());

    this.setClickable(true);
  }

  public Story getNewsItem() {
    return mStory;
  }

  public void setNewsItem(Story item) {
    mStory = item;
  }


  public int getStoryIdx() {
    return mStoryIdx;
  }

  public void removeActionBar() {
    // Hides the action bar after 3000 ms; each call posts another run, and none are cancelled
    // here.
    postDelayed( mActionBar, 3000);
  }
  protected Runnable mActionBar = new Runnable() {
    public void run() {
      // actionBar must have been assigned by a subclass before this runs.
      actionBar.setVisibility(View.GONE);
      actionBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out));
    }
  };

  OnClickListener mActionBarToggle = new OnClickListener() {
    public void onClick(View view) {
      // Tapping toggles the bar with a fade, but not for schedule stories; with no story loaded it
      // still toggles.
      if ( mStory == null || !mStory.isSchedule()) {
        if (actionBar.isShown()) {
          actionBar.setVisibility(View.GONE);
          actionBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out));
        } 
        else {
          actionBar.setVisibility(View.VISIBLE);
          actionBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_fast));
        }
      }
    }
  };

  OnClickListener mOnClickAdImage = new OnClickListener() {
    public void onClick(View arg0) {
      ContentUtils.showAd(getContext(),mAdItem);
    }
  };

  public boolean requestItemDetails() {
	  	// res is never changed, so the result is always false.
	  	boolean res = false;
	    if ( mStory != null)  {
	      if ( mDisplayAds && Configuration.ads_show_top()) {
	        // The ad is chosen per bookmark of the current story; the old image and text are
	        // cleared so the previous ad does not linger while the new one loads.
	        mAdItem =  AdvertisingCache.getInstance().getNextAd(mStory.Bookmark);
	        if (mAdItem!= null) {
	          if (adView != null) {
	            adView.setImageBitmap(null);
	            mAdItem.setAdView(adView);
	          }
	          if (adText != null) {
	            adText.setText("");
	          }  
	          mAdItem.setListener(this);
	        }
	      }
	      // The story is marked read whether or not an ad was requested.
	      mStory.setStoryRead(true);
	    }
		return res;
  }

  public void onAdvertisingItemReady(AdvertisingCache.AdvertisingItem ad) {
	// The context must be a BaseActivity; the listener is removed right after posting, so one
	// registration yields at most one update.
	BaseActivity activity =  (BaseActivity) getContext();
	if (activity != null) { 
		activity.runOnUiThread(mUpdateAd);
	}	
	ad.removeListener();        
  }

  protected final Runnable mUpdateAd =  new Runnable() {
	public void run() {
	  // mAdItem is read when the runnable runs, so if requestItemDetails has replaced it in the
	  // meantime, the newer ad is shown.
	  ImageView iView = (ImageView) findViewById(R.id.ad_imageview);
	  if ( iView != null) {
	    Bitmap adimage = mAdItem.getAdImageBitmap();
	    if (adimage != null)  {
	      iView.setImageBitmap( adimage);
	      iView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in));
	      iView.setOnClickListener( mOnClickAdImage);
          iView.setVisibility(View.VISIBLE);
	    }
	  }	
	  TextView tView = (TextView) findViewById(R.id.ad_textview);	
	  if ( tView != null) {
		String adText = "";
		// AdText is preferred and AdAltText is the fallback; when both are empty the text view is
		// hidden.
		if (mAdItem.AdText.length() > 0) {
          adText = mAdItem.AdText;
	    } 
		else if (mAdItem.AdAltText.length() > 0)  {
          adText = mAdItem.AdAltText;
	    }
		if (adText.length() == 0)  {
	  	  tView.setVisibility(View.GONE);
		} else {
		  tView.setVisibility(View.VISIBLE);
          tView.setOnClickListener( mOnClickAdImage);
		  tView.setText(adText);
		}
	  }
	}	
  };

  /**
   * Stays at 200 until onFinishedProgress stores the server's completion code.
   */
  public int mCompletionCode = 200;

  protected final Runnable mStartProgressTask =  new Runnable() {
      public void run() {
    	  BaseActivity activity = (BaseActivity) getContext();
    	  activity.showProgress();
      }
  };

  protected final Runnable mStopProgressTask =  new Runnable() {
      public void run() {
        BaseActivity activity = (BaseActivity) getContext();
        activity.hideProgress();
      }
  };

  public void onStartProgress(MppServerBase ps) {
    // Posted so that showProgress runs on the UI thread.
    post( mStartProgressTask);
  }
  public void onResetProgress() {
 }
  public void onParsingProgress(int len) {
  }
  public void onDownloadProgress(int len) {
  }
  public void onFinishedProgress(MppServerBase ps, int completionCode) {
      // Only records the code; it does not hide the progress indicator.
      mCompletionCode = completionCode;
  }
  public void onCommandCompleted(MppServerBase ps) {
  }
}
