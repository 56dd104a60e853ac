/*
 * A panel that lays out a handle child and a content child, found by the resource ids in its XML
 * attributes, and slides the content in or out from the edge named by position. The constructor
 * reads every attribute and picks the orientation. onFinishInflate finds both children, wires the
 * handle's click to toggle, and starts closed. setOpen flips mOpen, then either animates through
 * slide or sets visibility at once. updateHandle swaps the handle background after every change.
 */
package com.handmark.mpp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.handmark.mpp.Fierce.R;

/**
 * A drawer: a handle view and a content view that slides in and out from the panel's edge. Tapping
 * the handle opens or closes it.
 */
public class SlidingPanel extends LinearLayout {
	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	private final int mDuration;
	private final int mPosition;
	private final boolean mLinearFlying;
	private final Drawable mOpenedHandle;
	private final Drawable mClosedHandle;
	private final int mHandleId;
	private final int mContentId;
	private View mHandle;
	private View mContent;
	private Interpolator mInterpolator = null;
	private boolean mOpen = false;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel);
		// 750 ms is used when the layout gives no animationDuration.
		mDuration = a.getInteger(R.styleable.SlidingPanel_animationDuration, 750);
		mPosition = a.getInteger(R.styleable.SlidingPanel_position, TOP);
		mLinearFlying = a.getBoolean(R.styleable.SlidingPanel_linearFlying, false);
		mOpenedHandle = a.getDrawable(R.styleable.SlidingPanel_openedHandle);
		mClosedHandle = a.getDrawable(R.styleable.SlidingPanel_closedHandle);
		mHandleId = a.getResourceId(R.styleable.SlidingPanel_handle, 0);
		mContentId = a.getResourceId(R.styleable.SlidingPanel_content, 0);
		a.recycle();
		// TOP and BOTTOM stack handle and content vertically; LEFT, RIGHT and any other position
		// value lay them out horizontally.
		setOrientation(mPosition == TOP || mPosition == BOTTOM ? VERTICAL : HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both ids default to 0 when the attribute is absent, and both children must exist under
		// them, since the lines below use the views directly.
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		mHandle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setOpen(!mOpen, true);
			}
		});
		// Hidden content matches the initial mOpen of false.
		mContent.setVisibility(GONE);
		updateHandle();
	}

	public void setInterpolator(Interpolator interpolator) {
		mInterpolator = interpolator;
	}

	public boolean isOpen() {
		return mOpen;
	}

	/**
	 * Opens or closes the panel, sliding the content when animate is set.
	 * @return false when the panel already was in that state
	 */
	public boolean setOpen(boolean open, boolean animate) {
		// A request for the current state changes nothing and reports false.
		if (open == mOpen)
			return false;
		// mOpen is set before the animation starts, because the end listener reads mOpen rather
		// than the captured open flag.
		mOpen = open;
		if (animate)
			slide(open);
		else
			mContent.setVisibility(open ? VISIBLE : GONE);
		updateHandle();
		return true;
	}

	private void slide(final boolean open) {
		float dx = 0, dy = 0;
		// Offsets are fractions of the content's own size. For TOP, opening moves y from -1 (one
		// full height above) to 0, and closing moves it from 0 to -1. RIGHT and any unknown
		// position use dx = 1.
		switch (mPosition) {
		case TOP: dy = -1; break;
		case BOTTOM: dy = 1; break;
		case LEFT: dx = -1; break;
		default: dx = 1; break;
		}
		TranslateAnimation anim = open
			? new TranslateAnimation(Animation.RELATIVE_TO_SELF, dx, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, dy, Animation.RELATIVE_TO_SELF, 0)
			: new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, dx,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, dy);
		anim.setDuration(mDuration);
		// linearFlying overrides any interpolator set through setInterpolator.
		if (mLinearFlying || mInterpolator == null)
			anim.setInterpolator(new LinearInterpolator());
		else
			anim.setInterpolator(mInterpolator);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				mContent.setVisibility(mOpen ? VISIBLE : GONE);
			}
		});
		// Content is made visible before both opening and closing, so a closing slide can be seen;
		// the end listener hides it afterwards.
		mContent.setVisibility(VISIBLE);
		mContent.startAnimation(anim);
	}

	private void updateHandle() {
		Drawable d = mOpen ? mOpenedHandle : mClosedHandle;
		// A missing drawable leaves the handle's current background in place.
		if (d != null)
			mHandle.setBackgroundDrawable(d);
	}
}
