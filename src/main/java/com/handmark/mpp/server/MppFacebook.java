/*
 * Builds a server request for one of three Facebook calls and parses the XML reply. The perms and
 * key flags given to the constructor pick the mode: perms=1 asks for permissions, key=1 asks for a
 * key, and when both are 0 the call posts a story built from title, message, tn, url and the
 * stored session. ConstructURL, getCallId and ConstructPOST each branch on the same flags, so the
 * URL parameter, the call id and the posted fields stay in step. ProcessResponse fills mResponse,
 * mFBUrl and isError from the reply through the inner handler.
 */
package com.handmark.mpp.server;

import android.os.Build;
import android.util.Log;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppFacebook extends MppServerBase {
    public String mResponse;
    private String mUser, mFBUrl;
    /**
     * Expected to be 0 or 1. If both are 1, the perms branch wins in ConstructURL and getCallId,
     * because it is tested first.
     */
    private int mKey = 0, mPerms = 0;
    /**
     * Set by an error element or by any parse failure. No shown code sets it back to false.
     */
    private boolean isError = false;
    private String mTitle, mMessage, mTn, mUrl, mSession;
    private static final String KEY = "key", SESSION = "sess", PERMS = "perms",
            TITLE = "title", MESSAGE = "message", TN = "tn", URL = "url";
    
	public MppFacebook(ISupportProgress progress, int perms, int key, String msg, 
	        String url, String title, String tn) {
	    super(progress);
	    SERVLET = "facebook?";
		mKey = key;
		mPerms = perms;
		// The story fields and the session are only captured when both flags are 0. In the other
		// modes they stay null, and ConstructPOST adds nothing beyond the base fields.
		if (mPerms + mKey == 0) {
            mTitle = title;
            mMessage = msg;
            mTn = tn;
            mUrl = url;
		    // The session is read once, when the object is built, so a session saved later is not
		    // seen by this instance.
		    mSession = AppSettings.getInstance(Configuration.getApplicationContext()).getFBSession();
		}
	}

	@Override
    protected String ConstructURL() {
	    StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(Configuration.getProperty(SERVER));
        strBuilder.append("/");
        strBuilder.append(SERVLET);

        addParam(strBuilder, DEVICE, Build.MODEL);
        String br = Configuration.getProperty(BRANDING);
        // An empty branding property is left out instead of being sent with an empty value.
        if(!br.equals(""))
            addParam(strBuilder, BR, br);
        addParam(strBuilder, PL, ANDROID);
        // always send user for Facebook
        addParam(strBuilder, USER, AppSettings.getInstance(Configuration.getApplicationContext()).getUser());
        // At most one of perms or key is added. In story mode neither is added, and the story data
        // goes in the POST body.
        if (mPerms == 1)
            addParam(strBuilder, PERMS, "1");
        else if (mKey == 1)
            addParam(strBuilder, KEY, "1");
        return strBuilder.toString();
    }    

    @Override
    public int getCallId() {
        if (mPerms == 1)
            return SuperCallConstants.MppFBPerms;
        else if (mKey == 1)
            return SuperCallConstants.MppFBKey;
        return SuperCallConstants.MppFBOOK;
    }
    
    @Override
    protected void initialze_proxy() {
    }

	@Override
	protected String ConstructPOST() {
        StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		// The story fields are posted only in story mode with a non-empty session. Each null field
		// is left out on its own, so a story with no tn still sends its title and message.
		if ((mPerms + mKey == 0) && mSession != null && !mSession.equals("")) {
		    addParam(strBuilder, SESSION, mSession);
            if (mUrl != null)
                addParam(strBuilder, URL, mUrl);
            if (mTitle != null)
                addParam(strBuilder, TITLE, mTitle);
            if (mMessage != null)
                addParam(strBuilder, MESSAGE, mMessage);
            if (mTn != null)
                addParam(strBuilder, TN, mTn);
		}
		return strBuilder.toString();
	}
	
	public boolean isResponeError() {
	    return isError;
	}
	
	public String getResponeString() {
	    // Gives "" instead of null when the reply had no message or error text.
	    return (mResponse != null ? mResponse : "");
	}
        
    @Override
    public boolean ProcessResponse() throws EOFException {
        try{
            ByteArrayInputStream stm = new ByteArrayInputStream(data);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp;

            sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            myXmlHandler handler = new myXmlHandler();
            xr.setContentHandler(handler);

            // The raw bytes are parsed as plain XML, with no GZIPInputStream around them, unlike
            // the other requests in this package.
            xr.parse(new InputSource(stm));

        }
        catch(IOException ioe){
            isError = true;
            Log.e("hmark:MppServerBase",ioe.toString());
        }
        catch(SAXException se){
            isError = true;
            Log.e("hmark:MppServerBase",se.toString());
        } catch (ParserConfigurationException e) {
            isError = true;
            Log.e("hmark:MppServerBase",e.toString());
        }
        return true;
    }
    
    /**
     * Matches elements on the local name, which the namespace-aware factory supplies. An error
     * element sets the outer isError as soon as it starts, before its text is read.
     */
    private class myXmlHandler extends DefaultHandler {
        private boolean inFacebookauth = false, inMessage = false, inError = false;
        StringBuilder message, error;
        
        private static final String tagMessage = "message", tagError = "error", tagFacebookauth = "facebookauth";

        public myXmlHandler() {
        }

        @Override
        public void startElement(String uri, String name, String qName, Attributes atts) {
            if (name.equals(tagMessage)) {
                inMessage = true;
                message = new StringBuilder();
            } else if (name.equals(tagError)) {
                inError = true;
                isError = true;
                error = new StringBuilder();
            } else if (name.equals(tagFacebookauth)) {
                // If the facebookauth element has no url attribute, getValue returns null and
                // mFBUrl becomes null.
                mFBUrl = atts.getValue("url");
            } else if (name.equals(tagError)) {
                inError = true;
                isError = true;
                error = new StringBuilder();
            }
        }

        @Override
        public void endElement(String uri, String name, String qName)
                throws SAXException {
            // If both a message and an error element close, whichever closes last decides
            // mResponse.
            if (name.equals(tagMessage) && message != null) {
                mResponse = message.toString();
            }
            if (name.equals(tagError) && error != null) {
                mResponse = error.toString();
            }
        }
        
        @Override
        public void characters(char ch[], int start, int length) {

            // Text is appended piece by piece, because SAX may deliver a single text node over
            // several characters calls.
            if (inMessage) {
                message.append(ch, start, length);
            }
            if (inError) {
                error.append(ch, start, length);
            }
        }
    }

    /**
     * Lets a caller replace the URL taken from the facebookauth reply.
     */
    public void setFBUrl(String mFBUrl) {
        this.mFBUrl = mFBUrl;
    }

    public String getFBUrl() {
        return mFBUrl;
    }

}
