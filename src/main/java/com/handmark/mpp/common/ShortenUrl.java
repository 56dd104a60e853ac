/*
 * Shortens a URL on a background thread by calling a URL shortening service and reading the short
 * link from its JSON reply. run sends the encoded long URL through MppServerBase, then reads the
 * results object, the entry keyed by the original URL, and that entry's shortUrl field. A listener
 * set before run receives the result, and getTinyUrl returns it afterwards.
 */
package com.handmark.mpp.common;

import android.util.Log;

import com.handmark.mpp.server.MppServerBase;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortenUrl implements Runnable {
	

    public final static String serviceApi = "http://api.bit.ly/shorten?version=2.0.1&login=exampleuser&apiKey=YOUR_API_KEY&longUrl=";
    private final String orgUrl;
    private String tinyUrl;
    private static final String TAG = "hmark:ShortenUrl";  
    
    public interface ShortenUrlListener {
        public void onUrlReady(String urlString);
    }

    private ShortenUrlListener urlListener = null;
    
    public ShortenUrl(String url) {
        orgUrl = url;
        tinyUrl = "";
        
    }
    
    public void setUrlListener(ShortenUrlListener urlListener) {
        this.urlListener = urlListener;
    }
    
    public String getTinyUrl() {
        return this.tinyUrl;
    }
    
    @Override
    public void run() {
        MppServerBase ps = new MppServerBase();

    	try {
			// URLEncoder.encode without a charset uses the platform default encoding. The encoded
			// URL is appended as the last query parameter.
			int returnBytes = ps.doRequest(serviceApi + URLEncoder.encode(orgUrl), false, null);
			
			// A reply with no bytes leaves tinyUrl empty, and the listener is not called.
			if (returnBytes > 0) {
   			 tinyUrl = "";
    		 String result = new String(ps.data);	
	    		try {
	    			// Get full JSON Object
	    			JSONObject jsonObj = new JSONObject(result);
	    			
	    			// Find the results element
	    			result = jsonObj.get("results").toString();
	    			
	    			// Get results JSON Object
	    			jsonObj = new JSONObject(result);
	    			
	    			// Get orgUrl object
	    			result = jsonObj.get(orgUrl).toString();
	    			
	    			// Get JSON object of orgUrl object
	    			jsonObj = new JSONObject(result);
	    			
	    			// Get the shortUrl from orgUrl object
	    			tinyUrl = (String) jsonObj.get("shortUrl");
	    		}
	    		catch (JSONException e) {
	    			// When the reply does not have the expected shape, the original URL is used
	    			// instead, so the listener still receives a link.
	    			tinyUrl = orgUrl;
	    			Log.e(TAG, e.toString());
	    		}
	    		
	    		if(urlListener != null) {
	    			if(tinyUrl != null) {
	    				// An empty result is never passed to the listener.
	    				if(!tinyUrl.equals("")) {
	    			  		// notify the caller that url is ready
	    					urlListener.onUrlReady(tinyUrl);
	    				}
	    			}
	    			else
	    				Log.w(TAG, "Shorten Url Failed.");
	    		}
			}
			else {
				Log.w(TAG, "Shorten Url Failed.");
			}
		}	
    	catch (MalformedURLException e) {
    		e.printStackTrace();
    	} 
    	catch (IOException e) {
    		e.printStackTrace();
    	}
    	
	}
}
