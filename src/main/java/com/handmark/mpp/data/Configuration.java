/*
 * Holds app-wide configuration in static state: a key/value map filled from the bundled properties
 * XML resource and then overridden by saved edition and region choices, plus a list of editions
 * parsed from the editions XML resource. getInstance must run with a context before the other
 * accessors, because it stores the application context and fills both collections; the edition
 * lookups read the edition list and setEdition reads the context. Most feature accessors read one
 * key through getProperty, which returns an empty string for an absent key, so a missing flag
 * reads as off and a missing NO_ flag reads as enabled. Device details come lazily from the
 * telephony service and are cached in static fields.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Configuration
{
    private static final String TAG = "hmark:Configuration";


	/**
	 * EDITION and REGION serve both as SharedPreferences keys and as property keys, so a saved
	 * choice lands under the same key the XML used; the rest name the parts of the catalog names,
	 * the environment and the add-feeds switch.
	 */
	private static final String EDITION = "mpp-edition";
	private static final String REGION = "mpp-region";
	private static final String PARENT = "mpp-parent";
	private static final String CAT = "mpp-cat";
	private static final String SUFFIX = "mpp-suffix";
	private static final String ENVIRONMENT = "mpp-environment";
	private static final String ADDFEEDS = "mpp-addfeeds";

	static private final String platform_version = "platform-version";
	static private final String distribution = "distribution";
	static private final String country = "country";
	static private final String short_url_host = "short_url_host";
	static private final String ads_articles_show = "ads_articles_show";
	static private final String ads_description_show = "ads_description_show";
	static private final String ads_fullstory_show = "ads_fullstory_show";
	static private final String ads_show_top = "ads_show_top";
	static private final String ads_show_bottom = "ads_show_bottom";
	static private final String ads_articles_show_max = "ads_articles_show_max";
	static private final String ads_articles_show_every = "ads_articles_show_every";
	static private final String ads_articles_show_offset = "ads_articles_show_offset";
	static private final String show_timestamp_headlines = "show_timestamp_headlines";	
	static private final String max_items_per_folder = "max-items-per-folder";
	
	/**
	 * Each of these keys turns a feature off only when its value is exactly "1"; any other or
	 * absent value leaves the feature on.
	 */
	static private final String NO_LINKS = "NO_LINKS";
	static private final String NO_ARTICLE_DATE_GROUPS = "NO_ARTICLE_DATE_GROUPS";
	static private final String NO_SEND = "NO_SEND";
	static private final String NO_FACEBOOK = "NO_FACEBOOK";
	static private final String NO_TWITTER = "NO_TWITTER";
	static private final String NO_DELICIOUS = "NO_DELICIOUS";
	static private final String NO_EXTERNAL_BROWSER = "NO_EXTERNAL_BROWSER";
	static private final String NO_FULLSTORY_BRANDED_CONTENT = "NO_FULLSTORY_BRANDED_CONTENT";

	/**
	 * Name of the private preferences file where the chosen edition and region are saved.
	 */
	static private final String PREFS_NAME = "app_settings";

	/**
	 * Created on demand by getProperty or SetProperty; a later SetProperty for the same key
	 * replaces the earlier value, which is how saved preferences override the XML.
	 */
	static private HashMap<String, String> config_properties = null;
	static private ArrayList<Edition> config_editions = null;
	/**
	 * When true, supportsEditions reports false however many editions are loaded.
	 */
	static private boolean bContainsRegions = false;	

	static private String mESN = "";
	static private String mNAI = "";

	/**
	 * Cached device values; an empty string means not fetched yet, so the matching getter queries
	 * the telephony service again until it gets a non-empty value.
	 */
	static private String mDeviceId = "";
	static private String mPhoneNumber = "" ;
	static private String mOperatorName = "";
	
	static private Context mAppContext = null;
	
	static private final String property = "property";
	static private final String edition = "edition";

    /**
     * Default screen size in pixels, public and writable by other code.
     */
    static public int ScreenWidth = 320;
    static public int ScreenHeight = 480;
    
    static public boolean AirplaneMode = false;
    
    /**
     * Builds the instance and loads configuration when there is no instance yet or no stored
     * context; InitializeProperties stores ctx as the application context, and the preference read
     * below depends on that. A saved edition or region is applied only when non-empty, replacing
     * the XML value. Later calls return the existing instance and ignore ctx.
     */
    static public Configuration getInstance(Context ctx)
    {
    	if (_SingleInstance == null || mAppContext == null)
    	{
    		_SingleInstance = new Configuration();
    		
    		InitializeProperties(ctx);
    		InitializeEditions(ctx);
		
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String token = settings.getString(EDITION, "");
			if (!token.equals(""))
				SetProperty(EDITION, token);
			token = settings.getString(REGION, "");
			if (!token.equals(""))
				SetProperty(REGION, token);
    	}
    	
    	return _SingleInstance;    	
    }
    
    static public void setApplicationContext(Context ctx)
    {
    	mAppContext = ctx;
    }    

    private static Configuration _SingleInstance = null;

    public static String getPlatformVersion()
    {
    	return getProperty(platform_version);
    }

    public static String getEnvironment()
    {
    	return getProperty(ENVIRONMENT);
    }
    
    public static String getDistribution()
    {
    	return getProperty(distribution);
    }

    /**
     * Concatenates the base name, region and suffix with no separator; for example "news" + "us" +
     * "" gives "newsus". An absent part adds an empty string.
     */
    public static String getParentCatalog()
    {
    	return getProperty(PARENT)+getRegion()+ getProperty(SUFFIX);
    }

    /**
     * Built the same way as getParentCatalog, but with the mpp-cat base.
     */
    public static String getCatalog()
    {
    	return getProperty(CAT)+getRegion()+ getProperty(SUFFIX);
    }

    public static String getRegion()
    {
    	return getProperty(REGION);
    }

    /**
     * When no edition is set, derives one from the default locale as lower-case language, "-",
     * upper-case country (English/United States gives "en-US"; a locale with no country gives e.g.
     * "fr-"), and saves it through setEdition so later calls return the stored value.
     */
    public static String getEdition()
    {
    	String edition = getProperty(EDITION);
    	
    	if (edition.length() == 0)
    	{
    		Locale locale = Locale.getDefault();
    		edition = locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toUpperCase();
    		setEdition(edition);
    	}
    	
    	return edition;
    }

    /**
     * Writes the preference first and then the in-memory property; commit writes synchronously,
     * and mAppContext must already be set.
     */
    public static void setEdition(String edition)
    {
		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(EDITION, edition);
		editor.commit();
		SetProperty(EDITION, edition);    	
    }

    public static boolean isEditionSet()
    {
    	String edition = getProperty(EDITION);
    	return (edition.length() != 0);
    }
    
    /**
     * True only when more than one edition was loaded and the regions flag is off;
     * InitializeEditions must have run, since the list is read directly.
     */
    public static boolean supportsEditions()
    {
    	return (!bContainsRegions && (config_editions.size() > 1));
    }
    
    public static int getEditionSelectionCount()
    {
    	return config_editions.size();
    }
    
    public static Edition getEditionSelection(int position)
    {
    	return config_editions.get(position);
    }
    
    /**
     * Calls getEdition (which may save a locale-derived value), then finds the first loaded
     * edition whose locale string matches exactly; returns null when none does.
     */
    public static Edition getCurrentEdition()
    {
    	Edition edition = null;
    	String locale = getEdition();
    	
    	int count = config_editions.size();
    	for (int i=0; i<count; i++)
    	{
    		edition = config_editions.get(i);
    		if (edition.locale.equals(locale))
    			return edition;
    	}
    	
    	return null;
    }

    public static String getShortUrlHost()
    {
    	return (getProperty(short_url_host));
    }

    /**
     * These switches compare against the literal "true", while the ads and NO_ switches compare
     * against "1", so the properties file must use the spelling each accessor expects.
     */
    public static boolean categoryImagesEnabled()
    {
    	return (getProperty("mpp-categoryimages").equals("true"));
    }

    public static boolean supportInlineImages()
    {
	return (getProperty("mpp-img-inline").equals("true"));
    }

    public static boolean supportWebView()
    {
    	return (getProperty("mpp-support-webview").equals("true"));
    }

    public static boolean accountRecreate()
    {
    	return (getProperty("mpp-accountrecreate").equals("true"));
    }

    public static boolean ads_articles_show()
    {
    	return (getProperty(ads_articles_show).equals("1"));
    }

    public static boolean ads_description_show()
    {
    	return (getProperty(ads_description_show).equals("1"));
    }

    public static boolean ads_fullstory_show()
    {
    	return (getProperty(ads_fullstory_show).equals("1"));
    }

    public static boolean ads_show_top()
    {
    	return (getProperty(ads_show_top).equals("1"));
    }

    public static boolean ads_show_bottom()
    {
    	return (getProperty(ads_show_bottom).equals("1"));
    }

    /**
     * The raw string goes to Utils.ParseInteger; an absent key passes it an empty string.
     */
    public static int ads_articles_show_every()
    {
    	return (Utils.ParseInteger(getProperty(ads_articles_show_every)));
    }

    public static int ads_articles_show_offset()
    {
    	return (Utils.ParseInteger(getProperty(ads_articles_show_offset)));
    }
    
    public static int ads_articles_show_max()
    {
    	return (Utils.ParseInteger(getProperty(ads_articles_show_max)));
    }
    
    public static String getAdProvider()
    {
    	return getProperty("mpp-adprovider");
    }

    public static boolean isWapStoreEnabled()
    {
    	return (getProperty("wapStoreMenuLink.enabled").equals("1"));
    }

    public static boolean isWapStoreSendPhone()
    {
    	return (getProperty("wapStoreMenuLink.passPhone").equals("1"));
    }
    
    public static String getWapStoreUrl()
    {
    	return getProperty("wapStoreMenuLink.url");
    }
    
    public static String getWapStoreRFId()
    {
    	return getProperty("wapStoreMenuLink.param-r_id");
    }
    
    /**
     * A fixed value of 60, not read from the properties.
     */
    public static int auto_download()
    {
    	return (60); 
    }
    
    public static int max_items_per_folder()
    {
    	return (Utils.ParseInteger(getProperty(max_items_per_folder)));
    }
    
    public static boolean show_timestamp_headlines()
    {
    	return (getProperty(show_timestamp_headlines).equals("1"));
    }

    public static boolean articleLinksEnabled()
    {
    	return !(getProperty(NO_LINKS).equals("1"));
    }
        
    public static boolean articleDateGroupsEnabled()
    {
    	return !(getProperty(NO_ARTICLE_DATE_GROUPS).equals("1"));
    }
    
    /**
     * False only when all four of NO_SEND, NO_FACEBOOK, NO_TWITTER and NO_DELICIOUS are "1"; one
     * channel left on keeps sharing on.
     */
    public static boolean shareEnabled()
    {
        	return (emailEnabled() || faceBookEnabled() || twitterEnabled() || deliciousEnabled());
    }
    
    public static boolean emailEnabled()
    {
        	return !(getProperty(NO_SEND).equals("1"));
    }    
    
    public static boolean faceBookEnabled()
    {
        	return !(getProperty(NO_FACEBOOK).equals("1"));
    }
        
    public static boolean externalBrowserEnabled()
    {
        	return !(getProperty(NO_EXTERNAL_BROWSER).equals("1"));
    }
        
    public static boolean isFullStorySupported()
    {
        	return !(getProperty(NO_FULLSTORY_BRANDED_CONTENT).equals("1"));
    }
        
    public static boolean twitterEnabled()
    {
        return !(getProperty(NO_TWITTER).equals("1"));
    }
      
    public static boolean deliciousEnabled()
    {
        return !(getProperty(NO_DELICIOUS).equals("1"));
    }
      
    public static boolean userRegistrationEnabled()
    {
    	return (getProperty("userRegistration.enabled").equals("1"));
    }

    public static boolean userRegistrationEnableTrials()
    {
    	return (getProperty("userRegistration.enableTrials").equals("1"));
    }

    public static boolean userRegistrationEnableLostPassword()
    {
    	return (getProperty("userRegistration.enableLostPassword").equals("1"));
    }
    
    public static String userRegistrationLostPasswordURL()
    {
    	return getProperty("userRegistration.lostPasswordURL");
    }

    public static String userRegistrationSubscribeURL()
    {
    	return getProperty("userRegistration.subscribeURL");
    }
    
    public static boolean userRegistrationEnableItemSubscribeControlTop()
    {
    	return (getProperty("userRegistration.enableItemSubscribeControlTop").equals("1"));
    }

    public static boolean userRegistrationEnableItemSubscribeControlBottom()
    {
    	return (getProperty("userRegistration.enableItemSubscribeControlBottom").equals("1"));
    }

        
    public static Context getApplicationContext()
    {
    	return mAppContext;
    }
    
    public static String getESN()
    {
    	return mESN;
    }
    
    public static String getNAI()
    {
    	return mNAI;
    }
    
    /**
     * With no context the cached, possibly empty, value is returned as is; an empty operator name
     * from the device leaves the cache empty, so the next call asks again.
     */
    public static String getOperatorName()
    {
    	if (mOperatorName == null 
    			|| mOperatorName.length() == 0)
    	{
        	if (mAppContext != null)
        	{
        		// Get the operator    		
        		TelephonyManager tMgr =(TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
        		mOperatorName = tMgr.getNetworkOperatorName();    
	    	}
    	}

    	return mOperatorName;
    }
    
    /**
     * A null id from the device is replaced by a fixed non-empty string, so the cache counts as
     * filled and the telephony service is not queried again.
     */
    public static String getDeviceID()
    {
    	if (mDeviceId == null 
    			|| mDeviceId.length() == 0)
    	{
        	if (mAppContext != null)
        	{
        		TelephonyManager tMgr =(TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
        		mDeviceId = tMgr.getDeviceId();   
        		if (mDeviceId == null)
        			mDeviceId = "000000000000000";
	    	}
    	}

    	return mDeviceId;
    }
    
    /**
     * A missing number is logged and kept as an empty string, so each later call queries the
     * telephony service again.
     */
    public static String getPhoneNumber()
    {
    	if (mPhoneNumber == null 
    			|| mPhoneNumber.length() == 0)
    	{
        	if (mAppContext != null)
        	{
        		TelephonyManager tMgr =(TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
        		mPhoneNumber = tMgr.getLine1Number();  
        		if (mPhoneNumber == null
        				|| mPhoneNumber.length() == 0)
        		{
        			Log.w(TAG, "No phone number available.");
        			mPhoneNumber = "";
        		}
	    	}
    	}

    	return mPhoneNumber;
    }  
    
    /**
     * Not cached: the "country" property wins when non-empty, otherwise the network country ISO
     * code is used; with no context the result is empty.
     */
    public static String getCountry()
    {
    	String countryCode = "";
    	
    	if (mAppContext != null)
    	{
    		TelephonyManager tMgr =(TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
    		countryCode = getProperty(country);
    		if (countryCode.length() == 0)
        		countryCode = tMgr.getNetworkCountryIso();          		
    	}
    
    	return countryCode;
    }  
    
    /**
     * Reads the installed package's version code through the application context, which must be
     * set; returns 0 when the package lookup fails.
     */
    public static int getVersionCode()
    {
    	int version = 0;
    	
		try {
			Context ctx = getApplicationContext();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

    	return version;
    }
    
    /**
     * Same lookup as getVersionCode; returns "?" when the package lookup fails.
     */
    public static String getVersionName()
    {
    	String version = "?";
    	
		try {
			Context ctx = getApplicationContext();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

    	return version;
    }
    /**
     * Both scale methods return their input unchanged.
     */
    public static int ScaleX(int xVal)
    {
    	return xVal;
    }
    
    public static int ScaleY(int yVal)
    {
    	return yVal;
    }

	/**
	 * Replaces the edition list on every call, then walks the XML events and adds one entry per
	 * "edition" start tag. A parse or read error is printed and leaves the list holding whatever
	 * was added before it.
	 */
	public static void InitializeEditions(Context context)
	{
        try 
        {  
        	config_editions = new ArrayList<Edition>();
        	
            XmlResourceParser xpp = context.getResources().getXml(R.xml.editions);             
            if (xpp != null)
            {  
	            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT)
	            {
	                if(xpp.getEventType()==XmlPullParser.START_TAG) 
	                {  
	                	if (xpp.getName().equals(edition))
	                	{
                    		Edition edition = new Edition();
                    		// Attributes are read by position, not by name: the first is taken as
                    		// the locale and the second as the label, so their order in the XML
                    		// matters; entries with either one empty are skipped.
                    		edition.locale = xpp.getAttributeValue(0);
                    		edition.Label = xpp.getAttributeValue(1);
                    		
                    		if (edition.locale.length() != 0 && edition.Label.length() != 0)
                    			config_editions.add(edition);
	                	} 
	                }
	            	
	                xpp.next();
	            }
	            xpp.close();
            }
            
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }		
	}
    
	/**
	 * Stores the context first, so the other accessors can use it even if parsing fails. The map
	 * is never cleared here, so repeated calls merge into it.
	 */
	public static void InitializeProperties(Context ctx)
	{
		Configuration.setApplicationContext(ctx);

        try 
        {  
            XmlResourceParser xpp = ctx.getResources().getXml(R.xml.properties);             
            if (xpp != null)
            {  
	            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT)
	            {
	                if(xpp.getEventType()==XmlPullParser.START_TAG) 
	                {  
	                	if (xpp.getName().equals(property))
	                	{
	                		// First attribute is the key and second the value, by position; when a
	                		// key appears twice, the later tag wins.
	                		String name = xpp.getAttributeValue(0);
	                		String value = xpp.getAttributeValue(1);	                		
	                		SetProperty(name, value);
	                	} 
	                }
	            	
	                xpp.next();
	            }
	            xpp.close();
            }
            
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }			
	}    
    
	/**
	 * Creates the map if needed and returns an empty string for a key that is not present.
	 */
	public static String getProperty(String key)
	{
		String value = "";
		
		if (config_properties == null)
			config_properties = new HashMap<String, String>();
			
		if (config_properties.containsKey(key))
			value =  config_properties.get(key);
		
    	return value;
	}
	
	public static void SetProperty(String key, String value)
	{
		if (config_properties == null)
			config_properties = new HashMap<String, String>();
		
		config_properties.put(key, value);
	}	

	/**
	 * True only for the fully mounted state; any other state returns false.
	 */
	public static boolean getSDCardStatus()
	{
       	String status = Environment.getExternalStorageState();
       	
       	if (status.equals(Environment.MEDIA_MOUNTED))
       		return true;
       	
       	return false;
	}
	
	public static String getSDCardRoot()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Enabled only when the add-feeds property is exactly "true".
	 */
	public static boolean isMyFeedsEnabled()
	{
		return (getProperty(ADDFEEDS).equals("true"));
	}

}
