package com.handmark.mpp.widget;

/**
 * A header row (a date, or recent and upcoming events) between the items of a list.
 */
public class GroupSeparator {
	public String Label;

	public GroupSeparator(String label) {
		Label = label;
	}
}
