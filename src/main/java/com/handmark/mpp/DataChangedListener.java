package com.handmark.mpp;

import android.database.DataSetObserver;

/**
 * An observer for handling changing data.  
 */
class DataChangedListener extends DataSetObserver
{

    private static final String TAG = "DataChangedListener";
    boolean mDataChanged = false;

    /**
     * Event handler for data changes.
     */
    @Override
    public void onChanged()
    {
        // The base behaviour only records that a change happened. Nothing here clears the flag.
        mDataChanged = true;
    }
}
