/*
 * Horizontal group picker that pairs a progress strip with a Gallery of group labels supplied by
 * NavigatorAdapter. Every selection, whether made by the user or through setTopGroup, reaches
 * onItemSelected. That method restyles the visible labels and refreshes the progress strip from
 * the selected position and the adapter count. When a GroupChanged listener is set, it also
 * reports the group id and a Left or Right direction worked out from the previously reported
 * position. getCurrentCategory maps the gallery's current position back to a bookmark id through
 * the same adapter.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.GroupChanged;
import com.handmark.mpp.util.Utils;

public class NavigatorLayout extends LinearLayout implements AdapterView.OnItemSelectedListener
{
	private final Gallery mGroupsGallery;
	private final NavigatorAdapter mAdapter;
	private final LinearLayout mProgress;
	private GroupChanged mListener = null;
	/**
	 * Position last reported to the listener; -1 means nothing has been reported yet, which makes
	 * the first change report Left.
	 */
	private int mLastItemPosition = -1;

	public NavigatorLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        mProgress = new LinearLayout(context);
        mProgress.setGravity(Gravity.CENTER);
        mProgress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT));
        mProgress.removeAllViews();
        // The progress container is added before the gallery, so it comes first in this layout.
        addView(mProgress);
		
		mGroupsGallery = new Gallery(context);
		mGroupsGallery.setUnselectedAlpha(255);
		// With fling callbacks off, onItemSelected runs once the gallery settles rather than for
		// every item passed during a fling.
		mGroupsGallery.setCallbackDuringFling(false);
        mGroupsGallery.setSpacing(0);
		mAdapter = new NavigatorAdapter(context, mGroupsGallery);
		mGroupsGallery.setAdapter(mAdapter);
		mGroupsGallery.setOnItemSelectedListener(this);
        mGroupsGallery.setGravity(Gravity.BOTTOM);
        
        this.addView(mGroupsGallery);
	}

	public NavigatorLayout(Context context) {
		this(context, null);
	}
	
	   /**
     * Setup the listener to respond to group changed events
     */
    public void setGroupChangedListener(GroupChanged listener)
    {
    	mListener = listener;
    }
    
    /**
     * Set the selected group
     * 
     * @param bookmarkId the bookmark id of the group to select
     */
	public void setTopGroup(String bookmarkId) {
		
		// When the target is already selected, setSelection would raise no new selection event, so
		// the styling is reapplied directly; the listener is not notified in that branch.
		int idx = mAdapter.getGroupIndex(bookmarkId);

		int currentPos = mGroupsGallery.getSelectedItemPosition();
		if (idx == currentPos)
		{
			View v = mGroupsGallery.getSelectedView();
			if (null != v)
				updateSelectedView(v, idx); // Force update to set correct color
		}
		else
			mGroupsGallery.setSelection(idx);
	}	
	
	/**
	 * Returns the bookmark id of the currently active category
	 * @return the id
	 */
	public String getCurrentCategory()
	{
		int currentPos = mGroupsGallery.getSelectedItemPosition();
		
		return mAdapter.getGroupId(currentPos);
	}
	
	public void updateSelectedView(View v, int position)
	{
        // Every visible child is cast to TextView, so the adapter must supply TextView items; all
        // of them are reset to 12 and default color before the selected one is enlarged to 20.
        int count = mGroupsGallery.getChildCount();
        
        final int defaultColor = getResources().getColor(R.color.toplist_color);
		for (int i = 0; i < count; i++) {
			TextView tView = (TextView)mGroupsGallery.getChildAt(i);
			tView.setTextSize(12);
			tView.setTextColor(defaultColor);
		}

		final int color = getResources().getColor(R.color.toplist_selected_color);
        ((TextView)v).setTextSize(20);
        ((TextView)v).setTextColor(color);
        Context ctx = getContext();
        Utils.setProgressBar(mProgress, position, mAdapter.getCount(), ctx);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {

		updateSelectedView(v, position);
		
        if (mListener != null)
        {
        	GroupChanged.ChangeDirection dir = GroupChanged.ChangeDirection.Left;
        	// Example: if the last reported position is 2, selecting 3 gives Right and selecting 1
        	// gives Left; the first report is always Left.
        	if (mLastItemPosition != -1 && position > mLastItemPosition)
        		dir = GroupChanged.ChangeDirection.Right;
        	
        	if (null != mAdapter)
        	{
        		mListener.onGroupChanged(mAdapter.getGroupId(position), dir);
        		// The last position is only recorded when a listener exists, so directions are
        		// measured between reported changes.
        		mLastItemPosition = position;
        	}
        }
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
    public NavigatorAdapter getAdapter()
	{
		return mAdapter;
	}
}
