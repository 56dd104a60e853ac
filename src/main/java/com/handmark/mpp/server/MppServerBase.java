/*
 * Runs one HTTP request against the configured server and hands the downloaded bytes to an
 * overridable parser. run calls Process, which notifies onStart, builds the address with
 * ConstructURL and the body with ConstructPOST, sends both through doRequest, calls
 * ProcessResponse only if bytes arrived, and finally reports mResponseCode through onFinished.
 * Subclasses define a call by overriding ConstructURL, ConstructPOST, ProcessResponse and
 * getCallId. doRequest fills the shared fields data and mResponseCode, which the parser and the
 * listener read afterwards.
 */
package com.handmark.mpp.server;

import android.os.Build;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for web communication with the server.  Uses HttpURLConnection to perform GET and POST 
 * requests to the server.  
 */

public class MppServerBase implements Runnable
{
	protected static final String TAG = "hmark:MppServerBase";

	// configuration property keys
	protected static final String CLIENT = "mpp-client";
	protected static final String SERVER = "mpp-baseurl";
	protected static final String VERSION = "mpp-version";
	protected static final String BRANDING = "mpp-branding";
	protected String SERVLET = "";

	/**
	 * Both limits are 1000 * 60 = 60,000 ms, one minute each for connecting and for each read.
	 */
	private static final int HTTP_CONNECT_TIMEOUT = 1000 * 60;
	private static final int HTTP_READ_TIMEOUT = 1000 * 60;
	
	/**
	 * Holds one read chunk with its count of valid bytes, because a read may fill less than the 8
	 * KB array.
	 */
	private class Buffer
	{
		public byte[] buffer = null;
		public int bytes = 0;
	}

	public ISupportProgress mProgress = null;
	public boolean mUseSecureConnection = false;
	public boolean AutoUpdate = false;
	public int mResponseCode = 0;
	
 	// request fields
 	protected static final String DEVICE = "device";
 	protected static final String VER = "v";
 	protected static final String PL = "pl";
 	protected static final String BR = "br";
 	protected static final String USER = "user";
 	protected static final String DIST = "dist";
 	protected static final String LOCALE = "l";
 	protected static final String WL = "wl";
 	protected static final String AUTH_T = "auth_t";

 	protected static final String PV = "pv";
 	protected static final String PW = "pw";

 	// misc
 	protected static final String ANDROID = "and";
 	protected static final String SLASH = "/";
 	protected static final String FORMAT = "fmt";
 	protected static final String AND = "&";
 	protected static final String AMP = "&amp";
 	protected static final String EQUALS = "=";
	protected static final String UTF8 = "UTF8";
 	
 	// response data
 	public byte[] data;
 	/**
 	 * Passed by run to Process; with a non-null body true sends a POST, while false sends a GET
 	 * with the body appended to the URL.
 	 */
 	protected boolean mDo_post = true;
 	
 	/**
 	 * initialze_proxy runs here before any subclass field initializer or constructor body, so an
 	 * override must not depend on subclass state.
 	 */
 	public MppServerBase()
 	{
 		initialze_proxy();
 	}
 	
	public MppServerBase(ISupportProgress iProgress)
	{
		initialze_proxy();
		mProgress = iProgress;
	}
    
	/**
	 * Appends "&key=value", URL-encoding only the value in UTF-8, so key "user" with value "a b"
	 * becomes "&user=a+b"; because every parameter starts with "&", the first one after SERVLET
	 * also begins with "&".
	 */
	public void addParam(StringBuilder sb, String key, String value)
	{
		sb.append(AND);
		sb.append(key);
		sb.append(EQUALS);
		try
		{
			sb.append(URLEncoder.encode(value, UTF8));
		}
		catch (UnsupportedEncodingException e)
		{
			// this should never happen
			e.printStackTrace();
		}
	}

 	/**
 	 * Override this method to initialize proxy settings as part of object constructor
 	 */
 	protected void initialze_proxy()
 	{	
	}

	/**
	 * Process catches IOException itself and reports it through the listener, so run only has to
	 * absorb EOFException.
	 */
	public void run()
	{
		try
		{
			Process(mDo_post);
		}
		catch (EOFException e)
		{
			// ignore
		}
	}
	
	public int getCallId()
	{
		return 0;
	}
	
 	public boolean ProcessResponse() throws EOFException
 	{
 		return false;
 	}
 	
 	protected String ConstructURL()
 	{
 		StringBuilder strBuilder = new StringBuilder();
 		
	    String server = Configuration.getProperty(SERVER);
		strBuilder.append(server);
		// A base address without a trailing slash gets one, so the client path is always separated
		// by exactly one slash.
		if (!server.endsWith(SLASH))
			strBuilder.append(SLASH);
		
		strBuilder.append(Configuration.getProperty(CLIENT));
		strBuilder.append(SERVLET);
		
		addParam(strBuilder, DEVICE, Build.MODEL);
		addParam(strBuilder, VER, Configuration.getProperty(VERSION));
		String br = Configuration.getProperty(BRANDING);
		// The branding parameter is sent only when the configured value is non-empty.
		if (br.length() > 0)
			addParam(strBuilder, BR, br);
		addParam(strBuilder, PL, ANDROID);
		addParam(strBuilder, USER, AppSettings.getInstance(Configuration.getApplicationContext()).getUser());
		addParam(strBuilder, DIST, Configuration.getDistribution());
		
		return strBuilder.toString();
 	}
 	
 	protected String ConstructPOST()
 	{
 		StringBuilder strBuilder = new StringBuilder();
		addParam(strBuilder, PV, Configuration.getPlatformVersion());
		// The WL value is added only when user registration is enabled.
		if (Configuration.userRegistrationEnabled())
			addParam(strBuilder, WL, AppSettings.getInstance(Configuration.getApplicationContext()).getAuthWL());
		return strBuilder.toString();
 	}
 	
 	/**
 	 * Returns false only after a MalformedURLException (code 500) or an IOException (code 503); a
 	 * non-200 reply still returns true with the server status in mResponseCode, and the result of
 	 * ProcessResponse is ignored.
 	 */
 	public boolean Process(boolean do_post) throws EOFException
 	{
 		boolean bReturn = true;
 		int totalBytes = 0;
 		try
		{
 			onStart();
 			totalBytes = doRequest(ConstructURL(), do_post, ConstructPOST());
 			// Parsing is skipped for a non-200 status or an empty body, and data then still holds
 			// whatever an earlier request left there.
 			if(totalBytes > 0)
 			{
 				ProcessResponse();
 			}
		}
 		catch (MalformedURLException e)
		{
			e.printStackTrace();
			mResponseCode = 500;
			bReturn = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mResponseCode = 503;
			bReturn = false;
		}
 		
 		onFinished(mResponseCode);
		return bReturn;
 	}
 	
 	public int doRequest(String strURL, boolean do_post, String post_params) throws MalformedURLException, IOException
 	{
 		URL url;
		int totalSize = 0;

 	    // In GET mode the encoded parameters, which begin with "&", are joined onto the query
 	    // string instead of being written as a body.
 	    if (!do_post && post_params != null)
		{
			// append post parameters as part of the URL string
			url = new URL(strURL + post_params);
		}
		else
		{
			url = new URL(strURL);
		}
 	    
        URLConnection connection = url.openConnection();
        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        httpConnection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);			
        httpConnection.setReadTimeout(HTTP_READ_TIMEOUT);
        httpConnection.setDoInput(true);
        // Output is enabled and POST chosen only when posting was requested and a body exists;
        // otherwise the request is a GET.
        httpConnection.setDoOutput(do_post && post_params != null);
        httpConnection.setUseCaches(false);
        httpConnection.setRequestMethod((do_post && post_params != null) ? "POST" : "GET");
        httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		if (do_post && post_params != null)
		{
			OutputStream output = httpConnection.getOutputStream();
			output.write(post_params.getBytes());
			output.close();
		}
		
		// Only a 200 reply reads the body; any other status returns a size of 0.
		mResponseCode = httpConnection.getResponseCode();
		if(mResponseCode == HttpURLConnection.HTTP_OK)
		{
			InputStream in = httpConnection.getInputStream(); 
			
			List<Buffer> buffers = new ArrayList<Buffer>();         
			
			// Each pass reads into a fresh 8 KB array so earlier chunks are kept; the loop ends on
			// -1, and a read of 0 bytes adds nothing.
			int bufSize = 1024*8;
			int length = bufSize;
			while (length != -1) 
			{
				byte[] buffer = new byte[bufSize];
				length = in.read(buffer, 0, bufSize);
				if (length > 0)
				{
					Buffer buf = new Buffer();
					buf.buffer = buffer;
					buf.bytes = length;
					
					totalSize += length;
					
					// updated download progress
					onDownloadProgress(totalSize);
					buffers.add(buf);
				}
			}
			in.close();
	
			if(totalSize > 0)
			{
				// data is sized to the exact total and the chunks are copied in arrival order, so
				// 8192 plus 100 bytes yields a 8292-byte array.
				data = new byte[totalSize];
				
				int offset = 0;
				for (int ib = 0; ib < buffers.size(); ib++)
				{
					Buffer buf = buffers.get(ib);
					for (int i = 0; i < buf.bytes && offset < totalSize; i++)
					{
						data[offset++] = buf.buffer[i];
					}
				}
			}
		}
		httpConnection.disconnect();
		return totalSize;
 	}

 	/**
 	 * An empty hook that subclasses may override.
 	 */
 	protected void doPeriodicUpdate()
 	{
 	}
 	
 	/*
 	 * notify progress listener about the start of a data request
 	 * called just prior to a new update
 	 */
	protected void onStart()
	{
		try
		{
			// Every listener callback is wrapped so that an exception in the listener is printed
			// and cannot abort the request.
			if(mProgress != null)
				mProgress.onStartProgress(this);
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	
	/*
	 * notify progress listener that the data source should be reset
	 */
	protected void onReset()
	{
		try
		{
			if(mProgress != null)
				mProgress.onResetProgress();
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	/*
	 * notify progress listener about the end of a data request
	 * called just after the end of an update
	 */
	protected void onFinished(int completionCode)
	{
		try
		{
			if(mProgress != null)
				mProgress.onFinishedProgress(this, completionCode);
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/*
	 * notify progress listener about data transfer progress
	 * called for each chunk received during data transfer
	 */
	protected void onDownloadProgress(int progress)
	{
		try
		{
			if(mProgress != null)
				mProgress.onDownloadProgress(progress);
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
		
}
