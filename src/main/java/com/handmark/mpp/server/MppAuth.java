/*
 * Sends a user name and password to the secure authentication servlet and reads back either a
 * token or an error message. The constructor sets SERVLET to "/auth?"; ConstructURL joins the
 * secure base URL, the client property and SERVLET, followed by the version and optional branding.
 * ConstructPOST appends the credentials to the base POST body. ProcessResponse parses the reply
 * with SAX, and the inner handler stores the text of a token element in mToken and of an error
 * element in mError, which callers read through getToken and getError after the call.
 */
package com.handmark.mpp.server;

import android.util.Log;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppAuth extends MppServerBase
{
    /**
     * Parameter names that ConstructPOST uses for the credentials.
     */
    private static final String USER = "user";
    private static final String PW = "pw";

    String mUser;
    String mPassword;
    String mError;
    String mToken;
    
    public MppAuth(ISupportProgress iProgress, String user, String password)
    {
        super(iProgress);
        mUser = user;
        mPassword = password;
        SERVLET = "/auth?";
    }

    public int getCallId()
    {
        return 322;
    }
    
    /**
     * Null unless the reply contained an error element.
     */
    public String getError()
    {
        return mError;
    }
    
    /**
     * Null unless the reply contained a token element, so a null token together with a non-null
     * error signals a failed login.
     */
    public String getToken()
    {
        return mToken;
    }
    
    @Override
    protected void initialze_proxy()
    {
    }

    @Override
    protected String ConstructURL()
    {
        StringBuilder strBuilder = new StringBuilder();
        // With base "B" and client "C" the URL starts "B/C/auth?" because SERVLET begins with a
        // slash; version and branding follow as parameters.
        strBuilder.append(com.handmark.mpp.data.Configuration.getProperty("mpp-baseurlSecure"));
        strBuilder.append("/");
        strBuilder.append(com.handmark.mpp.data.Configuration.getProperty("mpp-client"));
        strBuilder.append(SERVLET);
        addParam(strBuilder, "v", Configuration.getProperty("mpp-version"));
        String br = Configuration.getProperty("mpp-branding");
        // An empty branding property adds no parameter.
        if(!br.equals(""))
          addParam(strBuilder, "br", br);
        return strBuilder.toString();
    }

    @Override
    protected String ConstructPOST()
    {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(super.ConstructPOST());
        addParam(strBuilder, USER, mUser);
        // The credentials go in the POST body, not in the URL.
        addParam(strBuilder, PW, mPassword);

        return strBuilder.toString();
    }

    @Override
    public boolean ProcessResponse() throws EOFException 
    {
        try 
        {

            ByteArrayInputStream stm = new ByteArrayInputStream(data);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // external entities are never fetched
            xr.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            myXmlHandler handler = new myXmlHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(stm));
        } 
        catch (IOException e) 
        {
            Log.e("hmark:MppServerBase", e.toString());
        }
        catch (SAXException e) 
        {
            Log.e("hmark:MppServerBase", e.toString());
        }

        catch(ParserConfigurationException e)
        {
            Log.e("hmark:MppServerBase", e.toString());
        }
        // Returns true even after a parse failure; success is judged from the token and error
        // values instead.
        return true;
    }

    private class myXmlHandler extends DefaultHandler
    {

        private static final String tagError = "error";
        private static final String tagToken = "token";

        StringBuilder error;
        StringBuilder token;

        private boolean inError = false;
        private boolean inToken = false;


        @Override
        public void startElement(String uri, String name, String qName, Attributes atts)
        {

            // A fresh builder per start tag means a repeated element keeps only the text of its
            // last occurrence.
            if(name.equals(tagError))
            {
                inError = true;
                error = new StringBuilder();
            }
            else if(name.equals(tagToken))
            {
                token = new StringBuilder();
                inToken = true;
            }
        }
        @Override
        public void endElement(String uri, String name, String qName) throws SAXException
        {
            if (name.equals(tagError))
            {
                // The null check covers an end tag seen without its start tag.
                if(error != null)
                  mError = error.toString();
                inError = false;
                Log.w("hmark:MppServerBase", "Auth Error:" + mError);
                inError = false;
            }
            else if(name.equals(tagToken))
            {
                if(token != null)
                  mToken = token.toString();
                inToken = false;
            }
        }

        @Override
        public void characters(char ch[], int start, int length)
        {

            // Text outside error and token elements is ignored.
            if(inError)
            {
                error.append(ch, start, length);
            }
            else if(inToken)
            {
                token.append(ch, start, length);
            }

        }

    }


}
