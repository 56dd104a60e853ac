package com.handmark.mpp.data;

import java.util.Comparator;

public class BookmarkComparator implements Comparator<Bookmark> {

	@Override
	public int compare(Bookmark object1, Bookmark object2) {
		int dIndex1 = object1.getDisplayIndex();
		int dIndex2 = object2.getDisplayIndex();
		
		// When both indexes are positive, bookmarks sort in ascending display index, so 3 comes
		// before 7.
		if ((dIndex1 > 0) && (dIndex2 > 0)) {
		    if (object1.getDisplayIndex() < object2.getDisplayIndex()) {
    	        return -1;
    	    } else if (object1.getDisplayIndex() > object2.getDisplayIndex()) {
            	return 1;
	        } else {
    	        return 0;
            }
		}
        // A bookmark without a display index comes after those with one; two without keep
        // their order.
        else {
			return (dIndex1 > 0) ? -1 : ((dIndex2 > 0) ? 1 : 0);
		}
	}
}
