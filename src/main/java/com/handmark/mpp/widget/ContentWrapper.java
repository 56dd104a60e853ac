/*
 * Holds one entry of a browse tree: its label, id, nesting level, favorite flag and link, plus
 * whether it is a group or a feed.
 */
package com.handmark.mpp.widget;

import com.handmark.mpp.Fierce.R;

public class ContentWrapper {

	public String Link;
	public String Path = "";
	public final String PathSeparator;
	public int Level;
	public boolean Expanded;
	public boolean IsFavorite;
	public ItemType Type;
	public int LayoutId;
	public String GroupId;
	public String Label;
	public String Id;

	/**
	 * bGroup sets Type and LayoutId together, so groups and feeds each use their own row layout.
	 */
	public ContentWrapper(String title, boolean bGroup, boolean bFav, String id, int level)
	{
		PathSeparator = ",";
		Level = 0;
		Expanded = false;
		IsFavorite = false;
		if (bGroup)
		{
			Type = ItemType.Group;
			LayoutId = R.layout.browse_group;
		}
		else
		{
			Type = ItemType.Feed;
			LayoutId = R.layout.browse_category;
		}
		GroupId = "";
		IsFavorite = bFav;
		Label = title;
		Id = id;
		Level = level;
	}

	public void setPath(String path)
	{
		Path = path;
	}

	public String getPath()
	{
		return Path;
	}

	public enum ItemType
	{
		Group,
		Feed
	}
}
