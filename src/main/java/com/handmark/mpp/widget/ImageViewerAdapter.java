/*
 * Supplies the pages of a full-screen image viewer, built either from every cached story of a
 * bookmark or from one story looked up by id. Each page inflates image_layout, which holds an
 * image and a caption, and is tagged with an "id:storyId" key. A page whose bitmap is missing
 * shows a placeholder and a loading caption, and registers the adapter as the enclosure's
 * listener. onImageReady posts UpdateAdapter to the UI thread; it checks the tag, fills in the
 * image and caption, and fades them in when the page is the one the ImageViewerActivity currently
 * shows. toggleCaption only affects pages bound or updated after the call.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerAdapter extends BaseAdapter  implements Enclosure.ImageReadyListener  {
  protected static final String TAG = "mpp:ImageViewerAdapter";
  public Context mContext = null;

  /**
   * Line-break markup removed from captions before they are shown.
   */
  protected static final String BR = "<br/>";
  protected boolean mShowCaption = true;
  protected final List<Object> mItems = new ArrayList<Object>();
  protected Story mStory = null;
  protected BookmarkItem mBookmark = null;

  /**
   * Set by updateAvailableItems(String) only, and never reset to 0 by a later call.
   */
  protected int mItemType = 0; // 1 when the story is a store item

  public ImageViewerAdapter( Context ctx, BookmarkItem bookmark) {
	  	mContext = ctx;
        updateAvailableItems( bookmark);
  }
  public ImageViewerAdapter( Context ctx, String storyID) {
  	mContext = ctx;
  	updateAvailableItems( storyID);
  }
	/**
	 * Returns the index of the first enclosure of the given story, or 0 when none matches, which
	 * looks the same as a match at position 0.
	 */
	public int getFirstItemForStory( String storyId) {
		int retval = 0;
		int count = this.mItems.size();
		for (int i = 0; i < count; i++) {
			Enclosure enclosure = (Enclosure) this.mItems.get(i);

			if (enclosure.getStoryId().equals(storyId))
			{
				retval = i;
				break;
			}
		}
		return retval;
	}
  public void updateAvailableItems(BookmarkItem bookmark)  {
	  	mItems.clear();
	  	// The list returned by the cache must be non-null; the images of each story are appended
	  	// in story order, and stories with null or empty image lists add nothing.
	  	List<Story> stories = ItemsDataCache.getInstance().getStoriesForBookmarkItem(bookmark.Id);
	    if ( stories.size() > 0) {	
	  		for ( Story story : stories) {
	  			ArrayList<Enclosure> enclosures = story.getImages();
	  			if ( enclosures != null && enclosures.size() > 0)  {
	  				mItems.addAll( enclosures);
	  			}
	  		}
	  	}
  }

  public void updateAvailableItems(String storyID)  {
	  mItems.clear();		
	  // FindStory must find the story, since the result is dereferenced at once.
	  mStory = ItemsDataCache.getInstance().FindStory( storyID);
	  if ( mStory.isStore( ) )
		  mItemType = 1;	
  	  ArrayList<Enclosure> items = mStory.getImages();
  	  if ( items != null && items.size() > 0)  {
  		mItems.addAll( items);
  	  }	
}

  public View getView(int position, View convertView, ViewGroup parent) {

  	final Enclosure enclosure = (Enclosure)getItem(position);

  	View newView;
  	if (convertView != null) {
  		newView = convertView; 
  	}else {
  		newView = LayoutInflater.from( mContext).inflate(R.layout.image_layout, null);	
  	}

  	// String key checked by UpdateAdapter; for example, enclosure 12 of story "a7" gives "12:a7",
  	// so a page recycled for another enclosure rejects the stale callback.
  	newView.setTag( enclosure.getID()+":"+ enclosure.getStoryId());

  	ImageView iView = (ImageView) newView.findViewById(R.id.image);
  	Drawable curDrawable = iView.getDrawable();
  	// Detaches the previous drawable so it no longer invalidates this recycled view.
  	if( curDrawable != null)
  		curDrawable.setCallback(null);
  	TextView tView = (TextView) newView.findViewById(R.id.caption); 
  	Bitmap image = enclosure.getBitmap();

  	if (image != null) 	{
  		iView.setImageBitmap(image);
  		enclosure.setImageReadyListener(null, null);
  		String caption = enclosure.getContent();
  		// Caption appears only when it is non-empty and captions are switched on; getContent must
  		// not return null.
  		if ( caption.length() > 0 && mShowCaption) {
	  			caption = caption.replace(BR, "");
	  			tView.setVisibility(View.VISIBLE);
	  			tView.setText(caption);
  		} else {
  			tView.setVisibility(View.GONE);
  		}
  		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
  	} else {
  		// The whole page layout, not the ImageView, is registered, because UpdateAdapter looks up
  		// both the image and the caption children from it.
  		enclosure.setImageReadyListener(this, newView);
  		iView.setImageResource(R.drawable.photo_loading);	        
  		// The placeholder is centred without scaling up, and FIT_CENTER is restored once the real
  		// image arrives.
  		iView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
  		tView.setText(R.string.loading);
  		tView.setVisibility(View.VISIBLE);
  	}
  	newView.setClickable(true);
  	return newView;
  }

  public void onImageReady(Enclosure item) {
	  // The context must be an ImageViewerActivity; posting moves the update onto the UI thread.
	  ImageViewerActivity activity =  (ImageViewerActivity) mContext;
  	 if (activity != null) { 
  		activity.runOnUiThread(new UpdateAdapter(item));
  	 }	
  }
  class UpdateAdapter implements Runnable {
      Enclosure  enclosureItem;

      UpdateAdapter(Enclosure item) {
          this.enclosureItem = item;
      }
      public void run() {
    	  if (enclosureItem != null) {
    		  View imageLayoutView = enclosureItem.imageView;
    		  // only update if the view is still showing the image it was requested for
    		  if ( imageLayoutView == null || 
    			   ((String) imageLayoutView.getTag()).equals( enclosureItem.getID()+":"+ enclosureItem.getStoryId()) == false)
    			  return;
    		  
    		  // The tag check above guarantees that this view still belongs to this enclosure.
    		  ImageView iView = (ImageView)enclosureItem.imageView.findViewById(R.id.image);
    		  TextView tView = (TextView) enclosureItem.imageView.findViewById(R.id.caption);
    		  Bitmap image = enclosureItem.getBitmap();
    		  if (image != null) {
    			  iView.setImageBitmap(image);             
    			  iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    			  int currentScreen = ((ImageViewerActivity)mContext).getCurrentScreen();
    			  // The fade runs only on the visible page; for example, an enclosure at index 3
    			  // animates only while getCurrentScreen returns 3, and an id not found maps to
    			  // index 0.
    			  int currentItem  = getItemPosition(enclosureItem.getID()); 
    			  if (currentItem == currentScreen) {
    				  iView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_in));
    			  }
    			  // Listener cleared so the enclosure stops referring to this page once it is
    			  // filled in.
    			  enclosureItem.setImageReadyListener(null, null);
    			  String caption = enclosureItem.getContent();
    			  if ( caption.length() > 0 && mShowCaption) {
		        		caption = caption.replace(BR, "");
			        	tView.setText(caption);
			        	tView.setVisibility(View.VISIBLE);
			        	if (currentItem == currentScreen) {
			        		tView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_in));
			        	}       
		        }else {
		        	tView.setVisibility(View.GONE);
		        	}	
		         }
	          }
    	  }	 
      }

public int getCount() {
    return mItems.size();
}

public Object getItem(int position) {
    return mItems.get(position);
}

public long getItemId(int position) {
    Enclosure item  = (Enclosure)mItems.get(position);
    // Row id is the enclosure id, or 0 for a null entry.
    return (item != null ? item.getID() : 0);
}

public int getItemViewType(int position) {
	return 0;
}

public int getViewTypeCount() {
	return 1;
}

/**
 * Linear search from enclosure id to list index; returns 0 when the id is absent.
 */
public int getItemPosition(int idx) {
	int pos = 0;

	for (int i=0; i<mItems.size(); i++) {
	  Enclosure item = (Enclosure) mItems.get(i);
	  if (item.getID() == idx) {
		  pos = i;
		  break;
	  	}
	}
	return pos;
}
public void toggleCaption() {
	// Only flips the flag; pages already on screen keep their caption state until they are bound
	// again.
	mShowCaption = !mShowCaption;
}
public boolean getCaption() {
	return mShowCaption;
}
}
