/*
 * Supplies the views for one bookmark's stories, either in an order given by the caller or in the
 * order the base class builds. getView chooses StoreView, StoryView or StockView from each story's
 * flags. It reuses convertView only when it is already that class, and then sets the story and
 * calls initialize.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;

public class StoryAdapter extends BaseItemsAdapter {

	private static final String TAG = "mpp:StoryAdapter";

	public StoryAdapter(Context ctx, String bookmarkId, String itemsOrder) {
		super(ctx, bookmarkId, null);
		updateAvailableItems(itemsOrder);
	}

	@Override
	public int getItemViewType(int position) {
		Story story = (Story) getItem(position);
		// Market and stock stories report type 1 and all others type 0.
		if (story.isMarket() || story.isStock()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Given "a,b,c", the list holds the bookmark's stories with those ids in that order, and ids
	 * it cannot find are skipped. An empty result, which also happens when the bookmark itself is
	 * missing, calls onEmptyBookmarkItem. A null or empty order falls back to
	 * super.updateAvailableItems(false).
	 */
	public void updateAvailableItems(String itemsOrder) {
		if (itemsOrder != null && itemsOrder.length() > 0) {
			mItems.clear();
			BookmarkItem bookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
			if (bookmarkItem != null) {
				String[] itemids = itemsOrder.split(",");
				for (String id : itemids) {
					Story item = bookmarkItem.FindStory(id);
					if (item != null) {
						mItems.add(item);
					}
				}
			}
			if (mItems.size() == 0) {
				onEmptyBookmarkItem();
			}
		} else {
			super.updateAvailableItems(false);
		}

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View newView = null;
		Story story = (Story) getItem(position);
		// Commodity and currency stories get a story view even when flagged as market. Other
		// market or stock stories get a StockView.
		if ((!story.isMarket() && !story.isStock()) || story.isCommodity() || story.isCurrency()) {
			if (story.isStore()) {
				StoreView v = null;
				if ((convertView != null) && (convertView instanceof StoreView)) {
					v = (StoreView) convertView;
				} else {
					v = new StoreView(mContext);
				}
				v.setNewsItem(story);
				// The empty id means StoreView.initialize looks up no story by id and relies on a
				// story already being set, here by setNewsItem.
				v.initialize(mBookmarkId, "", position, mItems.size());
				newView = v;
			} else {
				StoryView v = null;
				if ((convertView != null) && (convertView instanceof StoryView)) {
					v = (StoryView) convertView;
				} else {
					v = new StoryView(mContext);
				}
				v.setNewsItem(story);
				v.initialize(mBookmarkId, "", position, mItems.size());
				newView = v;
			}
		} else {
			StockView v = null;
			if ((convertView != null) && (convertView instanceof StockView)) {
				v = (StockView) convertView;
			} else {
				v = new StockView(mContext);
			}
			v.setNewsItem(story);
			v.initialize("", position, mItems.size());
			newView = v;
		}
		return newView;
	}

}
