/*
 * Builds drawer rows from the top-level bookmarks in GroupDataCache and renders each row with a
 * title and an optional category image. The item count view is always hidden. onChanged rebuilds
 * the rows and then passes the change on to the registered observers.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.util.Utils;

import java.util.List;

public class DrawerAdapter extends BaseCustomListAdapter {

	private static final int BookmarkItemViewType = 0;
	private Context mContext = null;
	private boolean bDisplayCatImg;
    LayoutInflater mLayoutInflater = null;

	@Override
	public int getItemViewType(int itemPosition) {
		// Every position reports view type 0, so any recycled row may come back as convertView.
		return BookmarkItemViewType;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public DrawerAdapter(Context ctx) {
		mContext = ctx;
		// Items load before the inflater is set, and loading doesn't need it.
		updateAvailableItems();
		bDisplayCatImg = Configuration.categoryImagesEnabled();
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	public void updateAvailableItems() {

		GroupDataCache mCache = GroupDataCache.getInstance();
		mItems.clear();

		List<Bookmark> bItems = mCache.getTopLevelBookmarks();
		for (Bookmark bItem : bItems) {
			// Bookmarks with empty content get no row; the others become GroupListItem rows with
			// the bookmark's id and label.
			if (bItem.getContent().length() > 0) {
				mItems.add(new GroupListItem(bItem.Id, bItem.Label));
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GroupListItem gItem = (GroupListItem) getItem(position);
		View newView = null;
		// A recycled view is reused only when its id is category_layout; any other view is
		// replaced with a freshly inflated row.
		if (convertView != null && convertView.getId() == R.id.category_layout)
			newView = convertView;
		else
			newView = mLayoutInflater.inflate(R.layout.category, null);

		TextView tView = ((TextView) newView.findViewById(R.id.category_title)); 
		tView.setText(gItem.Label);

		ImageView iView = ((ImageView) newView.findViewById(R.id.category_image));
		if (bDisplayCatImg) {
			iView.setImageDrawable(Utils.getDrawableFromCategory(mContext, gItem.Id, false));
		} else {
			newView.setPadding(0, 5, 0, 5);
			iView.setVisibility(View.GONE);
		}

		TextView cView = ((TextView) newView.findViewById(R.id.category_count));
		cView.setVisibility(View.GONE);

		return newView;
	}

	@Override
	public void onChanged() {
		// The list is rebuilt before observers are notified, so they see the new rows.
		updateAvailableItems();
		if (observers != null) {
			int count = observers.size();
			for (int i = 0; i < count; i++) {
				observers.get(i).onChanged();
			}
		}
	}

}
