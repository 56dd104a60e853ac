package com.handmark.mpp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The category list of the drawer. It makes its DrawerAdapter on the first init and reloads it on
 * later ones.
 */
public class DrawerView extends ListView {
	private DrawerAdapter mAdapter = null;

	public DrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init() {
		if (mAdapter == null) {
			mAdapter = new DrawerAdapter(getContext());
			setAdapter(mAdapter);
		} else {
			mAdapter.onChanged();
		}
	}

	@Override
	public DrawerAdapter getAdapter() {
		return mAdapter;
	}
}
