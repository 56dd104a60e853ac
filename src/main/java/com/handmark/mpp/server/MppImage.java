/*
 * Requests one image from the server and decodes it from a gzip-compressed XML reply.
 * ConstructPOST sends the image url, the stored password, gzip and jpeg format flags, and the
 * constructor's width as the size. ProcessResponse unzips the bytes and runs a SAX handler that
 * collects the base64 text inside an image element. When that element ends, the handler decodes
 * the text into the public Image array and stores its length in ImageBytes. Failures are only
 * logged, so callers detect a failed fetch by Image still being null or ImageBytes being 0.
 */
package com.handmark.mpp.server;

import android.util.Log;

import org.bouncycastle.util.encoders.Base64;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

public class MppImage extends MppServerBase {
    static final String URL = "url";
    static final String WIDTH = "w";
    static final String HEIGHT = "h";
    static final String IMAGEFORMAT = "if";

    private static final String TAG = "hmark:MppImage";

    private String mImageUrl = "";
    private int mSize = 0;
    /**
     * Both are filled only by the handler after a successful decode. They stay 0 and null when the
     * reply has no image text or parsing fails early.
     */
    public int ImageBytes = 0;
    public byte[] Image = null;
    
    public MppImage(ISupportProgress iProgress, String url, int width, int height){
        super(iProgress);
       
        mImageUrl = url;
        mSize = width;
        SERVLET = "/image?";
    }

    @Override
    protected String ConstructPOST() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(super.ConstructPOST());

        // Asking for gzip must match ProcessResponse, which wraps data in a GZIPInputStream. A
        // reply that is not gzip fails there with an IOException, which is only logged.
        addParam(strBuilder, FORMAT, "gzip");
        addParam(strBuilder, PW, AppSettings.getInstance(Configuration.getApplicationContext()).getPassword());
        addParam(strBuilder, URL, mImageUrl);
        
        // square image: width is used for both dimensions
        addParam(strBuilder, WIDTH, ""+mSize);
        addParam(strBuilder, HEIGHT, ""+mSize);
        
        addParam(strBuilder, IMAGEFORMAT, "jpeg");
        return strBuilder.toString();
    }

    @Override
    public int getCallId() {
        return SuperCallConstants.MppImage;
}
    
    @Override
        protected void initialze_proxy() {
    }

    /**
     * Always returns true. Success shows only in the Image and ImageBytes fields.
     */
    @Override
    public boolean ProcessResponse() throws  EOFException {
        try{
            ByteArrayInputStream stm = new ByteArrayInputStream(data);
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
            Log.e(TAG,ioe.toString());
        }
        catch(SAXException se){
            Log.e(TAG,se.toString());
        } catch (ParserConfigurationException e) {
            Log.e(TAG,e.toString());
        } catch(NullPointerException e) {
            Log.e(TAG,e.toString());
        }
        return true;
    }
    
    private class myXmlHandler extends DefaultHandler{
        private boolean inImage = false, inError = false;
        /**
         * Created once per handler, and ProcessResponse makes one handler per parse.
         */
        StringBuilder currentImage = new StringBuilder(),
            currentError = new StringBuilder();

        private static final String tagImage = "image";
        private static final String tagError = "error";

        public myXmlHandler(){
        }
        
        @Override
        public void startElement(String uri,String name,String qName,
            Attributes atts) {
            if(name.equals(tagImage)) {
                    inImage = true;
                } else if(name.equals(tagError)) {
                    inError = true;
                }
        }

        @Override
        public void endElement(String uri,String name,String qName)
            throws SAXException{
            if(name.equals(tagImage)){
                inImage = false;
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                try {
                    // An empty image element leaves Image and ImageBytes unchanged.
                    if(currentImage.length() > 0) {
                        // The Bouncy Castle decode writes the bytes into bOut and returns how many
                        // it wrote. For example, "AAAA" decodes to 3 bytes, so ImageBytes is 3 and
                        // Image has length 3.
                        ImageBytes = Base64.decode(currentImage.toString(),bOut);
                        Image = bOut.toByteArray();
                    }
                } catch(IOException e) {
                    // A RuntimeException is not caught by ProcessResponse, so a bad base64 string
                    // is thrown out of ProcessResponse instead of being logged.
                    throw new RuntimeException("exception decoding base64 string: " + e);
                } catch(OutOfMemoryError e) {
                    // On OutOfMemoryError only the count is reset. Image keeps its earlier value,
                    // which is null on a first decode.
                    ImageBytes = 0;
                }
            } else if(name.equals(tagError)) {
                // Server error text is only logged as a warning. It sets no flag that callers can
                // read.
                Log.w(TAG, currentError.toString());
                this.inError = false;
            }
        }
        
        @Override
        public void characters(char ch[],int start, int length) {
            // The else-if gives image text priority, so text counts as error text only when it is
            // outside an image element.
            if(inImage) {
                currentImage.append(ch,start,length);
            } else if(inError) {
                currentError.append(ch,start,length);
            }
        }
    }
    
}
