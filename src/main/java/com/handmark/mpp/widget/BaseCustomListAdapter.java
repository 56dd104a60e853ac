/*
 * Gives ListAdapter a default implementation over mItems: a row's id is its position, there is one
 * view type, every row is enabled, and subclasses supply getView. Observers are kept in a list
 * made on first registration. They hear of changes only through internalOnChanged, which onChanged
 * calls by default.
 */
package com.handmark.mpp.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter backed by a plain list of row objects. Subclasses rebuild mItems and tell the
 * registered observers through internalOnChanged.
 */
public abstract class BaseCustomListAdapter implements ListAdapter {
	protected final List<Object> mItems = new ArrayList<Object>();
	/**
	 * Stays null until the first registration, so both notify and unregister check for null.
	 */
	protected List<DataSetObserver> observers = null;

	public BaseCustomListAdapter() {
	}

	/** The data behind the adapter changed; the default just tells the observers. */
	public void onChanged() {
		internalOnChanged();
	}

	protected void internalOnChanged() {
		if (observers != null) {
			int count = observers.size();
			for (int i = 0; i < count; i++)
				observers.get(i).onChanged();
		}
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		// Positions outside the list, such as -1 or getCount(), give null instead of throwing.
		return ((position >= 0) && (position < mItems.size())) ? mItems.get(position) : null;
	}

	public long getItemId(int position) {
		// Ids equal positions, so they change whenever rows shift, which is why hasStableIds
		// returns false.
		return position;
	}

	public boolean hasStableIds() {
		return false;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public abstract View getView(int position, View convertView, ViewGroup parent);

	public void registerDataSetObserver(DataSetObserver observer) {
		if (observers == null)
			observers = new ArrayList<DataSetObserver>();
		// Registering an observer twice keeps one entry, so it is notified once per change.
		if (!observers.contains(observer))
			observers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers != null)
			observers.remove(observer);
	}
}
