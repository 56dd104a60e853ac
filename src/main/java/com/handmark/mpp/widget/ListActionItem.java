/*
 * Plain holder for an action row: an id, a display label and an icon resource id, all set by the
 * constructor.
 */
package com.handmark.mpp.widget;

public class ListActionItem {

	public String Id;
	public String Label;
	public int IconId;
	
	public ListActionItem(String id, String name, int icon) {
		
		this.Id = id;
		this.Label = name;
		this.IconId = icon;

	}
		
	
}
