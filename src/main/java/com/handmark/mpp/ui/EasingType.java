package com.handmark.mpp.ui;

/**
 * The ends of an easing curve that an interpolator shapes.
 */
public class EasingType {
	public enum Type { IN, OUT, INOUT }
}
