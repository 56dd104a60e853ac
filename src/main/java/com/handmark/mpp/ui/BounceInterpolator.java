package com.handmark.mpp.ui;

import android.view.animation.Interpolator;

/**
 * A bounce easing curve: OUT lands at 1 and rebounds in shorter and shorter hops, IN is its mirror,
 * INOUT is IN on the first half and OUT on the second.
 */
public class BounceInterpolator implements Interpolator {
	private final EasingType.Type mType;

	public BounceInterpolator(EasingType.Type type) {
		mType = type;
	}

	public float getInterpolation(float t) {
		if (mType == EasingType.Type.IN)
			return in(t);
		if (mType == EasingType.Type.OUT)
			return out(t);
		return t < 0.5f ? in(t * 2) * 0.5f : out(t * 2 - 1) * 0.5f + 0.5f;
	}

	private float in(float t) {
		return 1 - out(1 - t);
	}

	private float out(float t) {
		if (t < 1 / 2.75f)
			return 7.5625f * t * t;
		if (t < 2 / 2.75f) {
			t -= 1.5f / 2.75f;
			return 7.5625f * t * t + 0.75f;
		}
		if (t < 2.5f / 2.75f) {
			t -= 2.25f / 2.75f;
			return 7.5625f * t * t + 0.9375f;
		}
		t -= 2.625f / 2.75f;
		return 7.5625f * t * t + 0.984375f;
	}
}
