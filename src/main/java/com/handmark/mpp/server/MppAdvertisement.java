/*
 * Requests an ad from the ad server and parses the XML reply into the public fields of this
 * object. ConstructURL builds the endpoint from the server property, user, platform, device model,
 * version and optional branding. ConstructPOST adds the locale and tab, then either the screen
 * size (to ask for a new ad) or a view or click report with a timestamp. ProcessResponse feeds the
 * inherited response bytes to a SAX reader, and the inner handler writes the ad's end time, image,
 * link, texts, audit and report values straight into the outer instance.
 */
package com.handmark.mpp.server;

import android.os.Build;
import android.util.Log;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppAdvertisement extends MppServerBase
{
    /**
     * Path appended after the server base; its trailing "?" opens the query string that the
     * addParam calls extend.
     */
    private static final String CONTENT= "adserver/ads?";
    private static final String ADTAB= "tab";
    private static final String WIDTH = "w";
    private static final String HEIGHT = "h";
    private static final String NOAD= "noad";
    private static final String REPORT = "report";
    private static final String ADTYPE = "type";
    /**
     * Prefixes for the "type" value in report mode; the formatted local time follows them, giving
     * "view,<time>" or "click,<time>".
     */
    private static final String view ="view,";
    private static final String click = "click,";

    /**
     * Start as empty strings and are overwritten by the parser; getValue returns null for a
     * missing attribute, so mTimeStamp and mImage can become null after parsing.
     */
    public String mTimeStamp="";
    public String mImage = "";
    public String mLink="";
    public String mText = "";
    public String mAltText = "";
    public String mAudit = "";
    public String mReport = "";
    /**
     * A non-empty AdReport switches ConstructPOST into report mode; AdReportType 0 reports a view,
     * any other value a click.
     */
    public String AdReport = "";
    public int AdReportType = 0;
    public String AdTab = "";

    /**
     * Ad request: AdReport stays empty, so the POST carries the screen width and height instead of
     * a report.
     */
    public MppAdvertisement(String TabName)
    {
        super();
        AdTab = TabName;
    }
    /**
     * Report request: sends the given report string with a view (0) or click (other) type for the
     * tab.
     */
    public MppAdvertisement(String Report, int ReportType, String TabName)
    {
        super();
        AdReport = Report;
        AdReportType = ReportType;
        AdTab = TabName;
    }

    public int getCallId()
    {
        return SuperCallConstants.MppAdvertisement;
    }

    @Override
    protected void initialze_proxy() 
    {
    }

    protected String ConstructURL()
    {
        StringBuilder strBuilder = new StringBuilder();
        String server = Configuration.getProperty(SERVER);
        strBuilder.append(server);
        // The slash is added only when missing, so a server value with or without a trailing "/"
        // yields the same ".../adserver/ads?" prefix.
        if(!server.endsWith("/"))
            strBuilder.append("/");
        strBuilder.append(CONTENT);
        addParam(strBuilder, USER, AppSettings.getInstance(Configuration.getApplicationContext()).getUser());
        addParam(strBuilder, PL, ANDROID);
        addParam(strBuilder, DEVICE, Build.MODEL);
        addParam(strBuilder, VER, Configuration.getProperty(VERSION));
        String br = Configuration.getProperty(BRANDING);
        // Branding is sent only when the property is non-empty.
        if(br.length() > 0)
          addParam(strBuilder, BR, br);
        return strBuilder.toString();
    }
    protected String ConstructPOST()
    {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(super.ConstructPOST());
        addParam(strBuilder, LOCALE, Configuration.getEdition());        
        if (AdTab.length() > 0)
            addParam(strBuilder, ADTAB, AdTab);
        // Report mode also sends noad=1 alongside the report and type parameters.
        if(AdReport.length() > 0)
        {
            addParam(strBuilder, NOAD, "1");
            addParam(strBuilder, REPORT, AdReport);
            Date dt = new Date();
            // Date's getters return the year minus 1900 and a zero-based month, hence the +1900
            // and +1; a month value of 0 is written as "01". Seconds are always written as "00",
            // so the time has minute precision in local time.
            String dtFmt = String.format("%d-%02d-%02dT%02d:%02d:00", dt.getYear() + 1900, dt.getMonth() + 1, dt.getDate(), dt.getHours(), dt.getMinutes());
            if(AdReportType == 0)
              addParam(strBuilder, ADTYPE, view + dtFmt);
            else
              addParam(strBuilder, ADTYPE, click + dtFmt);
           
        }
        else
        {
            // Screen size is sent only when asking for a new ad, not with a report.
            addParam(strBuilder, WIDTH, ""+Configuration.ScreenWidth);
            addParam(strBuilder, HEIGHT, ""+Configuration.ScreenHeight);
        }
        return strBuilder.toString();
    }

    @Override
    public boolean ProcessResponse() throws EOFException
    {
        try 
        {
            // The raw bytes go to the parser, which works out the encoding from the XML itself.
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
        // Returns true even when parsing fails; the fields then keep whatever was set before the
        // error.
        return true;
    }

    /**
     * Writes directly into the outer object's fields; each in* flag marks which element's
     * character data is currently being collected.
     */
    private class myXmlHandler extends DefaultHandler
    {
        private static final String tagAd = "ad";
        private static final String tagImage = "img";
        private static final String tagLink = "link";
        private static final String tagText = "text";
        private static final String tagAltText = "alttext";
        private static final String tagAudit = "audit";
        private static final String tagReport = "report";
        private static final String tagError = "error";


        private boolean inLink = false;
        private boolean inText = false;
        private boolean inAltText = false;
        private boolean inAudit = false;
        private boolean inReport = false;
        private boolean inError = false;


        /**
         * Error text is only logged when the error element ends, never exposed as a field.
         */
        StringBuilder currentError = new StringBuilder();

        /**
         * The builders are never reset, so if an element appears twice its text accumulates: two
         * link elements with "a" and "b" leave mLink as "ab".
         */
        public StringBuilder mLinkBuilder = new StringBuilder();
        public StringBuilder mTextBuilder = new StringBuilder();
        public StringBuilder mAltTextBuilder = new StringBuilder();
        public StringBuilder mAuditBuilder = new StringBuilder();
        public StringBuilder mReportBuilder = new StringBuilder();
        @Override
        public void startElement(String uri, String name, String qName, Attributes atts)
        {

            // With namespace awareness on, name is the local name, so prefixed tags still match.
            if(name.equals(tagAd))
            {
               // The ad element carries its end time in the "end" attribute; img carries its URL
               // in "src".
               mTimeStamp = atts.getValue("end");
            }
            else if(name.equals(tagImage))
            {
               mImage = atts.getValue("src");
            }
            else if(name.equals(tagLink))
            {
               inLink = true;
            }
            else if(name.equals(tagText))
            {
                inText = true;
            }
            else if (name.equals(tagAltText))
            {
                inAltText = true;
            }
            else if (name.equals(tagAudit))
            {
                inAudit = true;
            }
            else if (name.equals(tagReport))
            {
                inReport = true;
            }
            else if (name.equals(tagError))
            {
                inError = true;
            }
        }
        @Override
        public void endElement(String uri, String name, String qName) throws SAXException
        {

            // Each closing tag copies the collected text into the matching outer field and stops
            // collection.
            if(name.equals(tagLink))
            {
                mLink = mLinkBuilder.toString() ;
                inLink = false;
            }
            else if(name.equals(tagText))
            {
                mText = mTextBuilder.toString();
                inText = false;
            }
            else if (name.equals(tagAltText))
            {
                mAltText = mAltTextBuilder.toString();
                inAltText = false;
            }
            else if(name.equals(tagAudit))
            {
                mAudit = mAuditBuilder.toString();
                inAudit = false;
            }
            else if(name.equals(tagReport))
            {
                mReport = mReportBuilder.toString();
                inReport = false;
            }

            else if (name.equals(tagError))
            {
                Log.w("hmark:MppServerBase", currentError.toString());
                inError = false;
            }
        }
        @Override
        public void characters(char ch[], int start, int length)
        {

            // The else-if chain sends text to the first open flag only, so text of an element
            // nested inside another tracked one goes to the outer one.
            if(inLink)
            {
                mLinkBuilder.append(ch, start, length);
            }
            else if(inText)
            {
                mTextBuilder.append(ch, start, length);
            }
            else if(inAltText)
            {
                mAltTextBuilder.append(ch, start, length);
            }
            else if (inAudit)
            {
                mAuditBuilder.append(ch, start, length);
            }
            else if (inReport)
            {
                mReportBuilder.append(ch, start, length);
            }
            else if(inError)
            {
                currentError.append(ch, start, length);
            }
        }

    }
}
