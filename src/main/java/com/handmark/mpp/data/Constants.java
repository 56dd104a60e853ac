package com.handmark.mpp.data;

/**
 * Constants.java
 * Contains constants that are applied across different components of application.
 */
public class Constants 
{
	/** String constants */
	public static final String SPACE = " ";
	public static final String COMMA = ",";
	/**
	 * "Y" is separate from TRUE and DIGIT_ONE, which are the forms the property flags compare
	 * against.
	 */
	public static final String YES = "Y";
	public static final String FALSE = "false";
	public static final String TRUE = "true";
	public static final String EMPTY = "";
	public static final String DIGIT_ZERO = "0";
	public static final String DIGIT_ONE = "1";

	/** Image type constants */
	public static final String TYPE_LOGO = "logo";
	public static final String TYPE_THUMB = "thumb";
	/**
	 * Image and video types are prefixes matched with startsWith. The others must match the whole
	 * type.
	 */
	public static final String TYPE_IMAGE = "image/";
	public static final String TYPE_VIDEO = "video/";
	public static final String TYPE_HTML = "text/html";
	public static final String TYPE_FS = "fs";	
}
