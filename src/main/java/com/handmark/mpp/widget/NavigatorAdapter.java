package com.handmark.mpp.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.GroupListItem;

/**
 * The labels of the category header: the drawer's groups (the same as ContentAdapter's pages, in
 * the same order), each shown as a label, so the header and the pages point at the same group.
 */
public class NavigatorAdapter extends DrawerAdapter implements SpinnerAdapter {
	private final Context mContext;

	public NavigatorAdapter(Context ctx, Gallery gallery) {
		super(ctx);
		mContext = ctx;
	}

	public void notifyOnChanged() {
		internalOnChanged();
	}

	/** Returns 0 when no group matches, as ContentAdapter.getCategoryIndex does. */
	public int getGroupIndex(String bookmarkId) {
		for (int i = 0; i < mItems.size(); i++) {
			if (((GroupListItem) mItems.get(i)).Id.equals(bookmarkId))
				return i;
		}
		return 0;
	}

	public String getGroupId(int position) {
		Object item = getItem(position);
		return item != null ? ((GroupListItem) item).Id : "";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView label;
		if (convertView instanceof TextView) {
			label = (TextView) convertView;
		} else {
			label = new TextView(mContext);
			label.setGravity(Gravity.CENTER);
			label.setPadding(10, 4, 10, 4);
			label.setTextSize(12);
			label.setTextColor(mContext.getResources().getColor(R.color.toplist_color));
			label.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
		}
		GroupListItem group = (GroupListItem) getItem(position);
		label.setText(group != null ? group.Label : "");
		return label;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
