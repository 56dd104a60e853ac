package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A horizontally paging view group whose screens are supplied by an Adapter. Only the current screen and its
 * direct neighbours are kept as child views.
 */
public class ContentViewGroup extends ViewGroup {
	private boolean mFirstLayout = true;

	/**
	 * Adapter index of child 0, so a child's index is screen minus mBaseScreen. For example,
	 * current screen 5 gives base 4, and the children hold screens 4, 5 and 6.
	 */
	private int mBaseScreen;
	private int mCurrentScreen;
	/**
	 * Target of a scroll still running, or INVALID_SCREEN when none is pending. It becomes
	 * mCurrentScreen only when the scroll finishes in computeScroll.
	 */
	private int mNextScreen = INVALID_SCREEN;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private float mLastMotionX;
	private float mLastMotionY;

	private final static int TOUCH_STATE_REST = 0;
	private final static int TOUCH_STATE_SCROLLING = 1;

	private int mTouchState = TOUCH_STATE_REST;

	/**
	 * In pixels per second, because the tracker computes over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 500;

	private boolean mAllowLongPress;

	private static final int INVALID_SCREEN = -1;

	private ViewChangeListener mListener = null;
	private Adapter mAdapter = null;

	private OnLongClickListener mLongClickListener;

	public ContentViewGroup(Context context) {
		this(context, null, 0);
	}

	/**
	 * Used to inflate the view group from XML.
	 * 
	 * @param context
	 *            The application's context.
	 * @param attrs
	 *            The attributes set containing the view's customization values.
	 */
	public ContentViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Used to inflate the view group from XML.
	 * 
	 * @param context
	 *            The application's context.
	 * @param attrs
	 *            The attributes set containing the view's customization values.
	 * @param defStyle
	 *            Default style, passed on to the superclass.
	 */
	public ContentViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(getContext());
	}

	/**
	 * Passed to each child present now rather than kept on the group itself.
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		mLongClickListener = l;
		updateOnLongClickListener();
	}

	private void updateOnLongClickListener() {
		final int count = getChildCount();
		for (int i=0; i<count; i++) {
			getChildAt(i).setOnLongClickListener(mLongClickListener);
		}
	}
	
	private OnClickListener mClickListener;

	@Override
	public void setOnClickListener(OnClickListener l) {
		mClickListener = l;
		updateOnClickListener();
	}
	
	private void updateOnClickListener() {
		final int count = getChildCount();
		for (int i=0; i<count; i++) {
			getChildAt(i).setOnClickListener(mClickListener);
		}
	}
	
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			// Cleared before committing, so a later computeScroll cannot commit the same screen
			// twice. The target is clamped in case the screen count changed during the scroll.
			int nextScreen = mNextScreen;
			mNextScreen = INVALID_SCREEN;
			setCurrentScreenInternal(Math.max(0, Math.min(nextScreen, getScreenCount() - 1)));
			if (mListener != null) {
				mListener.onFinishedScroll(getCurrentScreenView());
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				child.setLayoutParams(lp);
			}

			// Each child gets the group's width spec unchanged, so it is exactly one page wide.
			// Its height honours the padding.
			final int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
					lp.height);
			child.measure(widthMeasureSpec, childHeightSpec);
		}

		// The width is first known here, so the initial offset is applied now. For example, screen
		// 2 at 480 px gives scrollX 960.
		if (mFirstLayout) {
			scrollTo(mCurrentScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
			mFirstLayout = false;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children start at the base screen's page, so child i sits at (mBaseScreen + i) * width.
		// Base 4 at 480 px puts child 0 at 1920.
		int childLeft = mBaseScreen * getWidth();
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, getPaddingTop(), childLeft + childWidth, getPaddingTop()
						+ child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
		final int screen = indexOfChild(child);
		// Returning true consumes the request, so off-page children, or any child during a scroll,
		// cannot pull the view.
		if (screen != mCurrentScreen - mBaseScreen || !mScroller.isFinished()) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		if (getChildCount() > 0) {
			final int focusableScreen;
			// While a scroll is pending, focus goes to the target page rather than the page being
			// left.
			if (mNextScreen != INVALID_SCREEN) {
				focusableScreen = mNextScreen;
			} else {
				focusableScreen = mCurrentScreen;
			}
			View v = getChildAt(focusableScreen - mBaseScreen);
			// A page more than one away has no child yet.
			if (v != null)
				v.requestFocus(direction, previouslyFocusedRect);
		}
		return false;
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		if (direction == View.FOCUS_LEFT) {
			if (getCurrentScreen() > 0) {
				scrollToScreen(getCurrentScreen() - 1);
				return true;
			}
		} else if (direction == View.FOCUS_RIGHT) {
			if (getCurrentScreen() < getScreenCount() - 1) {
				scrollToScreen(getCurrentScreen() + 1);
				return true;
			}
		}
		return super.dispatchUnhandledMove(focused, direction);
	}

	@Override
	public void addFocusables(ArrayList<View> views, int direction) {
		// Offers only the current page's focusables, plus the neighbour in the direction of the
		// move.
		View cView = getChildAt(mCurrentScreen-mBaseScreen);
		if (cView != null) {
			getChildAt(mCurrentScreen-mBaseScreen).addFocusables(views, direction);
			if (direction == View.FOCUS_LEFT) {
				if (mCurrentScreen-mBaseScreen > 0) {
					getChildAt(mCurrentScreen-mBaseScreen-1).addFocusables(views, direction);
				}
			} else if (direction == View.FOCUS_RIGHT) {
				if (mCurrentScreen-mBaseScreen < getChildCount() - 1) {
					getChildAt(mCurrentScreen-mBaseScreen+1).addFocusables(views, direction);
				}
			}
		} else {
			Log.e("ContentViewGroup", "addFocusables - view is null");
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		/*
		 * This method JUST determines whether we want to intercept the motion. If we return true, onTouchEvent will be
		 * called and we do the actual scrolling there.
		 */

		final int action = ev.getAction();
		boolean intercept = false;

		// Once scrolling has started, every move is intercepted without checking the slop again.
		if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
			intercept = true;
		} else {

			final float x = ev.getX();
			final float y = ev.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				mLastMotionY = y;

				mAllowLongPress = true;

				// A touch during an unfinished scroll is taken at once, so the page can be caught
				// mid-flight.
				mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
				break;
			case MotionEvent.ACTION_MOVE:
				final int xDiff = (int) Math.abs(x - mLastMotionX);
				final int yDiff = (int) Math.abs(y - mLastMotionY);

				final int touchSlop = ViewConfiguration.getTouchSlop();
				boolean xMoved = xDiff > touchSlop;
				boolean yMoved = yDiff > touchSlop;

				if (xMoved || yMoved) {

					// Paging starts only for horizontal movement beyond the slop. Movement beyond
					// the slop on either axis cancels any long press.
					if (xMoved && !yMoved) {
						// Scroll if the user moved far enough along the X axis
						mTouchState = TOUCH_STATE_SCROLLING;
					}

					if (mAllowLongPress) {
						mAllowLongPress = false;
						// Try canceling the long press. It could also have been scheduled
						// by a distant descendant, so use the mAllowLongPress flag to block
						// everything
						final View currentScreen = getChildAt(mCurrentScreen - mBaseScreen);
						currentScreen.cancelLongPress();
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTouchState = TOUCH_STATE_REST;
				break;
			}

			intercept = mTouchState != TOUCH_STATE_REST;
		}

		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Created lazily and recycled only after an ACTION_UP that ended a scroll.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final int action = ev.getAction();
		final float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// A positive delta means the finger moved left. Scrolling is clamped between
				// scrollX 0 and the last child's right edge.
				final int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				final int mScrollX = getScrollX();
				if (deltaX < 0) {
					if (mScrollX > 0) {
						scrollBy(Math.max(-mScrollX, deltaX), 0);
					}
				} else if (deltaX > 0) {
					final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - mScrollX - getWidth();
					if (availableToScroll > 0) {
						scrollBy(Math.min(availableToScroll, deltaX), 0);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				final VelocityTracker velocityTracker = mVelocityTracker;
				velocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) velocityTracker.getXVelocity();

				// Positive velocity means the finger moved right, which shows the previous screen.
				if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
					// Fling hard enough to move left
					scrollToScreen(mCurrentScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getScreenCount() - 1) {
					// Fling hard enough to move right
					scrollToScreen(mCurrentScreen + 1);
				} else {
					final int screenWidth = getWidth();
					// Without a fling, this rounds to the nearest page. With width 480 and scrollX
					// 700, (700 + 240) / 480 = 1.
					final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
					scrollToScreen(whichScreen);
				}

				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
		}

		return true;
	}

	
	public void scrollLeft() {
		// Ignored while a scroll is pending or animating, so repeated calls cannot skip pages.
		if ((mNextScreen == INVALID_SCREEN)
				&& ((mCurrentScreen > 0) && (mScroller.isFinished()))) {
			scrollToScreen(mCurrentScreen - 1);
		}
	}

	public void scrollRight() {
		if (mNextScreen == INVALID_SCREEN
				&& ((mCurrentScreen < getScreenCount() - 1) && (mScroller.isFinished()))) {
			scrollToScreen(mCurrentScreen + 1);
		}
	}

	public void scrollToScreen(int whichScreen) {
		// With no screens, the upper bound is -1, and max then yields 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getScreenCount() - 1));
		final boolean changingScreens = whichScreen != mCurrentScreen;

		mNextScreen = whichScreen;

		View focusedChild = getFocusedChild();
		// Focus is dropped so it does not stay on a page that is leaving the view.
		if (focusedChild != null && changingScreens && focusedChild == getChildAt(mCurrentScreen-mBaseScreen)) {
			focusedChild.clearFocus();
		}

		final int mScrollX = getScrollX();
		final int newX = whichScreen * getWidth();
		final int delta = newX - mScrollX;
		// The duration is 2 ms per pixel, so 480 px takes 960 ms.
		mScroller.startScroll(mScrollX, 0, delta, 0, Math.abs(delta) * 2);
		invalidate();

	}

	/**
	 * Whether a long press is still allowed for the current touch gesture.
	 */
	public boolean allowLongPress() {
		return mAllowLongPress;
	}

	/**
	 * Return the current screen. This number ranges from 0 to the maximum number of screens.
	 * 
	 * @return the current screen index
	 */
	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public View getCurrentScreenView() {
		return getChildAt(mCurrentScreen-mBaseScreen);
	}

	public View getNextScreenView() {
		return getChildAt(mCurrentScreen-mBaseScreen+1);
	}

	public View getPrevScreenView() {
		return getChildAt(mCurrentScreen-mBaseScreen-1);
	}

	/**
	 * Set the current page for the pager
	 * 
	 * @param currentScreen
	 *            new page
	 */
	public void setCurrentScreen(int currentScreen) {
		// Jumps without animation and notifies the listener immediately.
		setCurrentScreenInternal(Math.max(0, Math.min(currentScreen, getScreenCount() - 1)));
		scrollTo(mCurrentScreen*getWidth(), 0);
		if (mListener != null) {
			mListener.onFinishedScroll(getCurrentScreenView());
		}
		invalidate();
	}

	/**
	 * Keeps at most three children: previous, current and next. Detached views are handed back to
	 * the adapter as convertViews.
	 */
	private void setCurrentScreenInternal(int currentScreen) {
		int oldCurrentScreen = mCurrentScreen;		
		mCurrentScreen = currentScreen;
		if (mAdapter != null && mAdapter.getCount() > 0) {
			// adjust the base screen as well
			if (mCurrentScreen == 0) {
				mBaseScreen = 0;
			} else {
				mBaseScreen = mCurrentScreen-1;
			}
			// An empty group or a jump of more than one page rebuilds every child, reusing old
			// children in their original order.
			if ((getChildCount() == 0) || (Math.abs(mCurrentScreen-oldCurrentScreen) > 1)) {
				// if moving more than one page catch-all reset
				View v1 = null;
				if (getChildCount() > 0)
					v1 = getChildAt(0);
				View v2 = null;
				if (getChildCount() > 1)
					v2 = getChildAt(1);
				View v3 = null;
				if (getChildCount() > 2)
					v3 = getChildAt(2);
				
				removeAllViews();
				
				// At screen 0 there is no left page, so the first old child is reused for the
				// current screen.
				if (mCurrentScreen > 0) {
					addView(mAdapter.getView(mCurrentScreen-1, v1, this));
					v1 = v2;
					v2 = v3;			
				} 
				
				addView(mAdapter.getView(mCurrentScreen, v1, this));
				
				if (mCurrentScreen < getScreenCount()-1) {
					addView(mAdapter.getView(mCurrentScreen+1, v2, this));
				}
			} else if (Math.abs(mCurrentScreen-oldCurrentScreen) == 1) {
				// Moving forward drops the leftmost child only when three exist, and reuses it for
				// the new right neighbour.
				if ((mCurrentScreen-oldCurrentScreen) == 1) {
					View v = null;
					if (getChildCount() > 2) {
						v = getChildAt(0);
						removeViewAt(0);
					}
					
					if (mCurrentScreen < getScreenCount()-1) {
						addView(mAdapter.getView(mCurrentScreen+1, v, this));
					}
				} else {
					View v = null;
					if (getChildCount() > 2) {
						v = getChildAt(2);
						removeViewAt(2);
					}
					
					if (mCurrentScreen > 0) {
						addView(mAdapter.getView(mCurrentScreen-1, v, this), 0);
					}
				}
			}				
			// Pages that the adapter has just made get the stored listeners too.
			if (mClickListener != null)
				updateOnClickListener();
			if (mLongClickListener != null)
				updateOnLongClickListener();
		} else {
			mBaseScreen = 0;
		}
	}

	public int getScreenCount() { 
		// Without an adapter, the children themselves are the screens.
		return mAdapter != null ? mAdapter.getCount() : getChildCount();
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	/**
	 * mCurrentScreen is kept. Children reappear on the next screen change, because an empty group
	 * takes the full rebuild path.
	 */
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		removeAllViews();
	}

	/**
	 * Interface definition for a callback to be invoked when a scroll to a screen has finished.
	 */
	public interface ViewChangeListener {
		/** Scroll has finished and current screen has switched to focus, do any cleanup */
		void onFinishedScroll(View newFocus);
	}

	/**
	 * Set the listener that will be called when the pager is changed.
	 * 
	 * @param l
	 *            The listener to call back.
	 */
	public void setViewChangeListener(ViewChangeListener l) {
		mListener = l;
	}

}
