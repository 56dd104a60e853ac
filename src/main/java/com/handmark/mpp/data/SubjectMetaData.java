package com.handmark.mpp.data;

import android.graphics.Bitmap;

/**
 * A subject (topic) id and its image, if one was set.
 */
public class SubjectMetaData {
	public String Id = "";
	private Bitmap Image = null;

	public SubjectMetaData(String id) {
		// An unknown id, even null, is stored; null becomes "" so later lookups can compare it.
		Id = (id != null) ? id : "";
	}

	public Bitmap getImage() {
		return Image;
	}
}
