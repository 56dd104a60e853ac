/*
 * Asks the server to create a user account for this device and stores the credentials that come
 * back. ConstructPOST sends empty username, password and email fields, the branding as client when
 * it is set, the parent catalog, the device id together with its hash, and recreate=1 when
 * Configuration.accountRecreate() is true. ProcessResponse unzips the reply and runs a SAX handler
 * that writes the text of the username and password elements into AppSettings. When the username
 * element carries dup="1", the handler also marks the account as existing. Errors are only logged
 * and the method still returns true, so the stored credentials are the only sign of success.
 */
package com.handmark.mpp.server;

import android.util.Log;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppNewUser extends MppServerBase{

    /**
     * USER and PW hide the inherited constants of the same names inside this class, so this
     * request sends the keys "username" and "password".
     */
    private static final String USER = "username", PW = "password", CLIENT = "client",
    PARENT = "parent", EMAIL = "email", UNIQUE = "unique", HASH = "hash",
    RECREATE = "recreate";

    public MppNewUser(ISupportProgress iProgress){
        super(iProgress);
        SERVLET = "/newUser?";
    }

    @Override
    public int getCallId() {
        return SuperCallConstants.MppNewUser;
}
    
    @Override
        protected void initialze_proxy() {
    }

    @Override
    protected String ConstructPOST() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(super.ConstructPOST());

        addParam(strBuilder, FORMAT, "gzip");
        // Username, password and email go out empty. The handler then stores the username and
        // password that the reply returns.
        addParam(strBuilder, USER, "");
        addParam(strBuilder, PW, "");
        String br = Configuration.getProperty(BRANDING);
        // An empty branding property is left out instead of being sent with an empty client value.
        if(!br.equals(""))
            addParam(strBuilder, CLIENT, br);
      
        String par = Configuration.getParentCatalog();
        addParam(strBuilder, PARENT, par);

        addParam(strBuilder, EMAIL, "");
        addParam(strBuilder, UNIQUE, Configuration.getDeviceID());
        // The hash is computed from the same device id that is sent as unique.
        addParam(strBuilder, HASH, Utils.hashUnique(Configuration.getDeviceID()));
        if (Configuration.accountRecreate()) {
            addParam(strBuilder, RECREATE, "1");
        }

        return strBuilder.toString();
    }

    @Override
    public boolean ProcessResponse() throws EOFException {
        try{           
            ByteArrayInputStream stm = new ByteArrayInputStream(data);
            // The reply is unzipped here to match the gzip format requested in ConstructPOST.
            GZIPInputStream gs = new GZIPInputStream(stm);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp;

            sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            myXmlHandler handler = new myXmlHandler();
            xr.setContentHandler(handler);

            xr.parse(new InputSource(gs));

           
        }
        catch(IOException ioe){
            Log.e("hmark:MppServerBase",ioe.toString());
        }
        catch(SAXException se){
            Log.e("hmark:MppServerBase",se.toString());
        } catch (ParserConfigurationException e) {
            Log.e("hmark:MppServerBase",e.toString());
        }
        return true;
    }
    
    private class myXmlHandler extends DefaultHandler{
        private boolean inUserName = false, inPassword = false;
        StringBuilder username, password;
        
        private static final String tagUserName = "username";
        private static final String tagPassword = "password";
        private static final String tagDup = "dup";

        public myXmlHandler(){
        }
        
        @Override
        public void startElement(String uri,String name,String qName,
            Attributes atts) {
            if(name.equals(tagUserName)) {
                inUserName = true;
                username = new StringBuilder();
                // Only a dup value of exactly "1" sets the flag. Any other value, or no attribute,
                // leaves it alone, so this handler never sets it back to false.
                String dup = atts.getValue(tagDup);
                // check for presence of dup flag
                if(dup != null && dup.equals("1")) {
                    AppSettings.setAccountExists(true);
                }
                
            }
            
            else if(name.equals(tagPassword)) {
                password = new StringBuilder();
                inPassword = true;
                
            }
        }

        @Override
        public void endElement(String uri,String name,String qName)
            throws SAXException{

            // Values are saved when their element closes, which is after all their text has
            // arrived. The null check covers an end tag that had no matching start.
            if(name.equals(tagUserName)){
                if(username != null)
                    AppSettings.getInstance(Configuration.getApplicationContext()).setUser(username.toString());
                inUserName = false;

            }
            else if(name.equals(tagPassword)) {
                if(password != null)
                    AppSettings.getInstance(Configuration.getApplicationContext()).setPassword(password.toString());
                inPassword = false;
            }
        }
        
        @Override
        public void characters(char ch[],int start, int length) {
            // Both flags are cleared at the end tags, so text between or after the elements is
            // ignored.
            if(inUserName)
                username.append(ch,start,length);
            else if(inPassword) {
                password.append(ch,start,length);
            }
        }
    }
    
}
