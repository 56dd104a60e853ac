/*
 * Stores and reads the app's settings through Android SharedPreferences, using two stores: the
 * private file named by PREFS_NAME holds the root token, the user-authorized flag, the last-update
 * time and the top bookmark, and the default shared preferences hold everything else. Callers must
 * first obtain the single instance through getInstance(context), because every accessor reads the
 * static context saved there. The private-file accessors use that context without a null check,
 * while the default-preference accessors return a fixed default, or skip the write, when no
 * context is stored. Each setter commits at once, and isStale combines the stored update time with
 * Configuration.auto_download().
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.handmark.mpp.util.Utils;

import java.util.Date;

public class AppSettings {
	/**
	 * Name of the private preferences file; only the root-token, user-authorized, last-updated and
	 * top-bookmark accessors use it, all other keys live in the default shared preferences.
	 */
	public final static String PREFS_NAME = "app_settings";

	protected static String TAG = "hmark:AppSettings";

	SharedPreferences.Editor editor;
	SharedPreferences mPrefs;
	/**
	 * These strings are the keys already on the device, so renaming one makes its stored value
	 * unreachable and the getter falls back to its default.
	 */
	private static final String ROOTTOKEN = "root_token";
	private static final String LASTUPDATED = "last_updated";
	private static final String USER_AUTHORIZED = "user_authorized";
	private static final String TOPBOOKMARK = "top_bookmark";
	private static final String TEXTSIZE = "text_size";
	private static final String CHANGEMODE = "change_mode";
	private static final String	NUMSTORIES = "stories_limit";
	private static final String	DUPACCOUNT = "dup";
	private static final String	USERNAME = "user";
	private static final String	PASSWORD = "pw";
	private static final String AUTH_TOKEN = "auth_t";
	private static final String AUTH_USERNAME = "auth_user";
	private static final String AUTH_PASSWORD = "auth_pw";
	private static final String AUTH_WL = "wl";
	private static final String	TUSERNAME = "twitter_user";
	private static final String	TPASSWORD = "twitter_pw";
	private static final String	FBSESSION = "fb_session";
	private static final String	DUSERNAME = "d_user";
	private static final String	DPASSWORD = "d_pw";
	private static final String	THUMBNAILS = "images";
	private static final String	BROWSEABLE = "browseable";
	
	/**
	 * Static and shared by every caller; only getInstance assigns it, and the accessors below read
	 * it in place of any instance state.
	 */
	private static Context mAppContext = null;
	/**
	 * Lock held while getInstance checks and creates the single instance, so concurrent first
	 * calls do not each build one.
	 */
	private static Object csLock = new Object();
	private static AppSettings mInstance = null;
	/**
	 * Starts at Utils.MinimumDate and is separate from the millisecond value stored under
	 * LASTUPDATED that isStale reads.
	 */
	public Date dateLastUpdated = Utils.MinimumDate;
	protected boolean isUpgrade = false;
	protected boolean bDirty = false;

	protected AppSettings() {
		TAG = "hmark:AppSettings";
	}

	/**
	 * A new instance is built only when no instance or no context is stored; later calls return
	 * the existing one and ignore the context they pass, so the first context passed is the one
	 * kept.
	 */
	public static AppSettings getInstance(Context context)
	{
		synchronized (csLock) {
			if ((mInstance == null) || (mAppContext == null))
			{
				mInstance = new AppSettings();
				mAppContext = context;
			}

			return mInstance;
		}
	}

	/**
	 * The stored value is prefixed with "-1,", so "abc" is saved as "-1,abc"; getRootToken returns
	 * it with that prefix, and returns "-1," alone when nothing is saved, so readers see the same
	 * shape in both cases.
	 */
	public void setRootToken(String value)
	{
		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(ROOTTOKEN, "-1," + value);
		// Commit the edits!
		editor.commit();
	}

	public String getRootToken()
	{

		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(ROOTTOKEN, "-1,");
	}

	/**
	 * Stored as a string rather than a boolean; getUserAuthorized returns "0" when the key is
	 * absent.
	 */
	public void setUserAuthorized(String value)
	{
		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(USER_AUTHORIZED, value);
		// Commit the edits!
		editor.commit();
	}

	public String getUserAuthorized()
	{

		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String token = settings.getString(USER_AUTHORIZED, "0");
		return token;
	}

	/**
	 * The Long is unboxed for putLong, so passing null throws NullPointerException.
	 */
	public void setLastUpdated(Long value)
	{

		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong(LASTUPDATED, value);
		// Commit the edits!
		editor.commit();
	}

	/**
	 * Returns 0 when no update was ever recorded, which makes isStale treat the data as stale as
	 * soon as auto-download is on.
	 */
	public Long getLastUpdated()
	{
		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getLong(LASTUPDATED, 0);
	}

	/**
	 * Configuration.auto_download() gives the minutes between updates and 0 turns staleness off.
	 * Example: with 30 and a last update 45 minutes ago, 2,700,000 ms becomes 2700 s and then 45
	 * min, and 45 >= 30 gives true.
	 */
	public boolean isStale()
	{
		int auto_value = Configuration.auto_download();
		if (auto_value == 0) {
			return false;
		}
		else {
			Date date_now = new Date();
			Long long_now = date_now.getTime();
			Long last_updated = getLastUpdated();
			Long min_diff = long_now - last_updated;
			
			// number of minutes between updates.
			min_diff = (min_diff / 1000) / 60;
			
			return min_diff >= auto_value;
		}
	}
	
	public void setTopBookmark(String value)
	{
		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(TOPBOOKMARK, value);
		// Commit the edits!
		editor.commit();
	}
	
	public String getTopBookmark()
	{
		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(TOPBOOKMARK, "");
	}

	/**
	 * The size is stored as a string and parsed with Utils.ParseFloat; the default is "14.0", and
	 * 14 is returned without a context.
	 */
	public float getTextSize()
	{
		if (mAppContext != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			return Utils.ParseFloat(settings.getString(TEXTSIZE, "14.0"));
		}
		else {
			return 14.0f;
		}
	}

	public void setTextSize(String value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(TEXTSIZE, value);
			editor.commit();
		}
	}

	public int getMarketChangeMode()
	{
		if (mAppContext != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			return settings.getInt(CHANGEMODE, 0);
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Takes no argument and toggles the stored mode: 0 becomes 1, and any other value becomes 0.
	 */
	public void setMarketChangeMode()
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			int nValue = (prefs.getInt(CHANGEMODE, 0) == 0) ? 1 : 0;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(CHANGEMODE, nValue);
			editor.commit();
		}
	}
	
	/**
	 * A stored value of 0 falls back to the configuration property max_items_per_feed, and a
	 * result still 0 becomes 20. Example: stored "0" and property "50" give 50; stored "0" and
	 * property "" give 20.
	 */
	public int getNumStories()
	{
		int num_of_stories = 0;
		
		if (mAppContext != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			// Integer.parseInt throws NumberFormatException if the stored string is not a whole
			// number.
			num_of_stories = Integer.parseInt(settings.getString(NUMSTORIES, "0"));
			if (num_of_stories == 0) {
				String value = Configuration.getProperty("max_items_per_feed");
				if (!value.equals("")) {
					num_of_stories = Utils.ParseInteger(value);
				}
			}
		}
		
		if (num_of_stories == 0) { // default num_of_stories.
			num_of_stories = 20;
		}

		return num_of_stories;
	}
	
	/**
	 * Saving 0 makes getNumStories fall back to the configuration value or 20 instead of returning
	 * 0.
	 */
	public void setNumStories(int value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			// stored as a string, the way getNumStories reads it
			editor.putString(NUMSTORIES, Integer.toString(value));
			editor.commit();
		}
	}
	
	public boolean isUpgrade() {
		return isUpgrade;
	}

	/**
	 * Static, so callable without an instance, but it still returns false until getInstance has
	 * stored a context.
	 */
	public static boolean getAccountExists()
	{
		Boolean value = false;
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getBoolean(DUPACCOUNT, false);
		}
		
		return value;
	}
	public static void setAccountExists(boolean value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(DUPACCOUNT, value);
			editor.commit();
		}
	}

	/**
	 * Like the other default-preference getters, returns "" when no context is stored or the key
	 * is absent; the matching setters do nothing without a context.
	 */
	public String getUser()
	{
		String value = "";
		
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getString(USERNAME, "");
		}
		
		return value;
	}
	public void setUser(String value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(USERNAME, value);
			editor.commit();
		}
	}

	public String getPassword()
	{
		String value = "";
		
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getString(PASSWORD, "");
		}
		
		return value;
	}
	public void setPassword(String value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PASSWORD, value);
			editor.commit();
		}
	}
	
	/**
	 * Premium features are refused only when user registration is enabled and the stored WL value
	 * is not exactly "1". Example: registration on and WL "0" gives false; registration off gives
	 * true whatever WL holds.
	 */
	public boolean premiumFeaturesAllowed() {
		if ((Configuration.userRegistrationEnabled()) && 
				(!getAuthWL().equals("1"))) {
			return false;
		}

		return true;
	}

	public String getAuthToken()
	{
		String value = "";
		
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getString(AUTH_TOKEN, "");
		}
		
		return value;
	}
	public void setAuthToken(String value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(AUTH_TOKEN, value);
			editor.commit();
		}
	}
	public String getAuthUser()
	{
		String value = "";
		
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getString(AUTH_USERNAME, "");
		}
		
		return value;
	}
	public void setAuthUser(String value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(AUTH_USERNAME, value);
			editor.commit();
		}
	}

	public String getAuthPassword()
	{
		String value = "";
		
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getString(AUTH_PASSWORD, "");
		}
		
		return value;
	}
	public void setAuthPassword(String value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(AUTH_PASSWORD, value);
			editor.commit();
		}
	}
	/**
	 * Defaults to "0" when the key is absent but to "" when no context is stored; neither equals
	 * "1", so premiumFeaturesAllowed treats both alike.
	 */
	public String getAuthWL()
	{
		String value = "";
		
		if (mAppContext != null) {
			// Local variable that shadows the mPrefs field for the rest of this method.
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = mPrefs.getString(AUTH_WL, "0");
		}
		
		return value;
	}
	public void setAuthWL(String value)
	{
		if (mAppContext != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(AUTH_WL, value);
			editor.commit();
		}
	}

	public String getTwitterUser()
	{
		String value = "";
		
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getString(TUSERNAME, "");
		}
		
		return value;
	}

	public String getTwitterPassword()
	{
		String value = "";
		
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getString(TPASSWORD, "");
		}
		
		return value;
	}
	
	public void setTwitterUser(String value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(TUSERNAME, value);
			editor.commit();
		}
	}
	
	public void setTwitterPassword(String value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(TPASSWORD, value);
			editor.commit();
		}
	}

	public String getFBSession()
	{
		String value = "";
		
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getString(FBSESSION, "");
		}
		
		return value;
	}
	
	public void setFBSession(String value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(FBSESSION, value);
			editor.commit();
		}
	}

	public String getDUser()
	{
		String value = "";
		
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getString(DUSERNAME, "");
		}
		
		return value;
	}

	public String getDPassword()
	{
		String value = "";
		
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getString(DPASSWORD, "");
		}
		
		return value;
	}
	
	public void setDUser(String value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(DUSERNAME, value);
			editor.commit();
		}
	}
	
	public void setDPassword(String value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(DPASSWORD, value);
			editor.commit();
		}
	}

	/**
	 * Thumbnails default to on, both with no context and with no stored value.
	 */
	public boolean getThumbnailImages()
	{
		Boolean value = true;
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getBoolean(THUMBNAILS, true);
		}
		
		return value;
	}
	
	public void setThumbnailImages(boolean value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(THUMBNAILS, value);
			editor.commit();
		}
	}

	/**
	 * Defaults to false, both with no context and with no stored value.
	 */
	public boolean getIsBrowseable()
	{
		Boolean value = false;
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			value = prefs.getBoolean(BROWSEABLE, false);
		}
		
		return value;
	}
	
	public void setIsBrowseable(boolean value)
	{
		if (mAppContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(BROWSEABLE, value);
			editor.commit();
		}
	}

}
