/*
 * Base for screens that share a title bar, a ViewSwitcher title and a frame-animated progress
 * icon. A subclass must call setActivityLayoutId before super.onCreate, because onCreate inflates
 * the layout and sets up the switcher only when an id has been set. The title methods use child 1
 * of the switcher as the text view and flip away from an image when one is showing. showProgress
 * and hideProgress swap the progress icon with the news icon. onCreate and onStart both initialize
 * Configuration with the application context when it has none.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.Configuration;

public class BaseActivity extends Activity {
	private ViewSwitcher mSwitcher;
	protected Handler mHandler = new Handler();
	
    /**
     * -1 means no layout id was given; onCreate then sets no content, and mSwitcher stays null.
     */
    private int mActivityLayoutID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(Configuration.getApplicationContext() == null)
			Configuration.getInstance(getApplicationContext());
		
        if(mActivityLayoutID != -1)
        {
        	setContentView(mActivityLayoutID);

        	// The progress icon starts hidden and the news icon shown, so the first showProgress
        	// call visibly changes the title.
        	hideProgress();	// start with the progress indicator hidden
        	
            mSwitcher = (ViewSwitcher) findViewById(R.id.title);
            if(mSwitcher != null)
            {
	            Animation in =  AnimationUtils.loadAnimation(this, R.anim.alpha_in);
	            mSwitcher.setInAnimation(in);
	            Animation out =  AnimationUtils.loadAnimation(this, R.anim.alpha_out);
	            mSwitcher.setOutAnimation(out);
            }
        }
	}
	
	@Override
	protected void onStart() {
		if(Configuration.getApplicationContext() == null)
			Configuration.getInstance(getApplicationContext());
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		if(mSwitcher != null)
			mSwitcher.clearAnimation();
		super.onPause();
	}

	public void setActivityLayoutId(int layoutID) {
		mActivityLayoutID = layoutID;
	}
	
    /**
     * If the text title is showing, switches back to the other view.
     */
    public void resetTitle()
    {
		if(mSwitcher.getCurrentView() instanceof TextView)
			mSwitcher.showNext();
    }

    /**
     * Sets the text on child 1, then flips to it only if an image is currently showing, so
     * repeated calls do not toggle the view back.
     */
    public void setTitleText(String s)
    {
    	((TextView)mSwitcher.getChildAt(1)).setText(s);

    	if(mSwitcher.getCurrentView() instanceof ImageView)
    		mSwitcher.showNext();
    }

    public void setTitleText(int id)
    {
    	((TextView)mSwitcher.getChildAt(1)).setText(getResources().getString(id));

    	if(mSwitcher.getCurrentView() instanceof ImageView)
    		mSwitcher.showNext();
    }

    public void showProgress()
    {
		ImageView iv = (ImageView)findViewById(R.id.progress_bar);
		if (iv != null) {
			
			iv.setVisibility(View.VISIBLE);
			// The progress_bar drawable must be an AnimationDrawable. setVisible(true, true)
			// restarts its frames from the beginning.
			AnimationDrawable frameAnimation = (AnimationDrawable)iv.getDrawable();
			frameAnimation.setCallback(iv);
			frameAnimation.setVisible(true, true);
		}
		iv = (ImageView)findViewById(R.id.news_icon);
		if(iv != null)
			iv.setVisibility(View.GONE);
    }
    
    public void hideProgress()
    {
		ImageView iv = (ImageView)findViewById(R.id.progress_bar);
		if (iv != null) {
			// Stopping the animation and dropping its callback before hiding keeps the drawable
			// from continuing to animate the hidden view.
			AnimationDrawable frameAnimation = (AnimationDrawable)iv.getDrawable();
			frameAnimation.stop();
			frameAnimation.setCallback(null);
			iv.setVisibility(View.GONE);
		}
		iv = (ImageView)findViewById(R.id.news_icon);
		if(iv != null)
			iv.setVisibility(View.VISIBLE);
    }
}
