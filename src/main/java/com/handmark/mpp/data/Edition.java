package com.handmark.mpp.data;

/**
 * One edition of R.xml.editions: a locale code and its label.
 */
public class Edition {
	public String locale = "";
	public String Label = "";
}
