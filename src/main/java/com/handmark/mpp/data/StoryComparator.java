/*
 * Orders stories newest first by descending timestamp; equal timestamps compare as 0.
 */
package com.handmark.mpp.data;

import java.util.Comparator;

public class StoryComparator implements Comparator<Story>{
    @Override
    public int compare(Story object1, Story object2) {
    	return object1.getTimestamp()<object2.getTimestamp()?1:object1.getTimestamp()>object2.getTimestamp()?-1:0;
    }
}
