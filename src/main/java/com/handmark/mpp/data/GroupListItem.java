/*
 * Plain holder for one entry in a group list: id, label, nesting level, layout id and an expanded
 * flag, with each constructor setting a subset.
 */
package com.handmark.mpp.data;

public class GroupListItem {
	public GroupListItem(String id, String label) {
		Id = id;
		Label = label;
	}
	public GroupListItem(String id, String label, int level) {
		Id = id;
		Label = label;
		Level= level;
	}
	public GroupListItem(String id, String label, boolean expand) {
		Id = id;
		Label = label;
		Expanded = expand;
	}
	
	public int Level = 0;
	public String Id;
	public String Label;
	public int LayoutId;
	public boolean Expanded = false;
}
