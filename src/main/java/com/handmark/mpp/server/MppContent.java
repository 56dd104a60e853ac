/*
 * Fetches the full text of a story, or of any URL with a title, from the content servlet as gzip
 * and keeps it as HTML. One constructor takes a URL and title; the other takes a Story, uses its
 * full-story link and title, and enables inline images when configured. ConstructPOST sends the
 * format, password, URL, "im=none" when inline images are off, and the title only for stories.
 * ProcessResponse unzips and joins the lines, ignores replies that begin with the error marker,
 * turns each inline image into an enclosure on the story, cuts the text after the story break and
 * stores it in StoryHtml and the story.
 */
package com.handmark.mpp.server;

import android.util.Log;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class MppContent extends MppServerBase
{
    // Markers of the inline image tags in the story html.
    private static final String IMAGE_START = "<img src=\"";
    /**
     * IMAGE_END closes the whole tag, while IMAGE_VALUE is the quote that ends the URL inside it.
     */
    private static final String IMAGE_END = "\"/>";
    private static final String IMAGE_VALUE = "\"";
    
    // Whether this request is for a story item
    private boolean isStory = true;
    
    /**
     * Null when built from a URL and title, which also keeps isStory false.
     */
    public Story sItem = null;
    
    // Link of the full story to fetch
    public String sUrl ;
    // Story title in html format
    public String sTitle;  
    // The proxy returns the full story    
    public String StoryHtml = "";
    
    // Query parameters
    private static final String IM = "im";
    private static final String URL = "url";
    private static final String TITLE = "title";
    private static final String ERROR = "FULL_STORY_ERROR"; 
    private static final String STORY_BREAK = "DT<br/><br/>";
    
    /**
     * Stays false for the URL constructor, so that path always sends "im=none" and never creates
     * enclosures.
     */
    private boolean isInlineImagesSupported = false;

    
    public String getStoryHtml()
    {
        return StoryHtml;
    }

    public MppContent(ISupportProgress iProgress, String strUrl, String strTitle)
    {
        super(iProgress);
        SERVLET = "/content?";
        isStory = false;
        sUrl = strUrl;
        sTitle = strTitle;
    }
    
    public MppContent(ISupportProgress iProgress, Story item)
    {
        super(iProgress);
        SERVLET = "/content?";
        isStory = true;
        sItem = item;
        sUrl = sItem.getFullStoryLink();
        // The HTML title is preferred; the plain title is the fallback.
        if (sItem.TitleHtml != null)
        {
            sTitle = sItem.TitleHtml;
        }
        else
        {
            sTitle = sItem.Title; 
        }
        isInlineImagesSupported = Configuration.supportInlineImages();
    }

    public int getCallId()
    {
        return SuperCallConstants.MppContent;
    }

    @Override
    protected void initialze_proxy()
    {

    }

    @Override
    protected String ConstructPOST()
    {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(super.ConstructPOST());
        addParam(strBuilder, FORMAT, "gzip");
        addParam(strBuilder, PW, AppSettings.getInstance(Configuration.getApplicationContext()).getPassword());
        if (!isInlineImagesSupported)
        {
            addParam(strBuilder, IM, "none");
        }
        addParam(strBuilder, URL, sUrl);
        // The URL constructor leaves sItem null, so its title is never sent even though sTitle is
        // set.
        if (null != sItem)
        {
            // Add the title for story items
        		addParam(strBuilder, TITLE, sTitle);
        }
        return strBuilder.toString();
    }

    @Override
    public boolean ProcessResponse() throws EOFException
    {
        try
        {
            ByteArrayInputStream stm = new ByteArrayInputStream(data);
            GZIPInputStream gs = new GZIPInputStream(stm);
            StringBuffer body = new StringBuffer("");
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(gs));
            String line = "";
           

            // readLine strips line breaks, so lines are joined with no separator: "a" and "b" on
            // two lines become "ab".
            while ((line = reader.readLine()) != null)
            {
               body.append(line);               
            }   
            reader.close();
            
            // Only a reply that starts with the error marker counts as an error; StoryHtml then
            // stays "".
            if (body.indexOf(ERROR) != 0)
            {
                if (isInlineImagesSupported)
                {
                    // Add each inline image of the story as an enclosure
                    int numImages = 0;
                    // For body x<img src="u.jpg"/>, imageStart moves past the opening marker,
                    // imageEnd finds the next quote, and the URL taken is "u.jpg".
                    int imageStart = body.indexOf(IMAGE_START, 0);
                    while (imageStart >= 0)
                    {
                        numImages++;
                        imageStart += IMAGE_START.length();
                        int imageTagEnd = body.indexOf(IMAGE_END, imageStart);
                        int imageEnd = body.indexOf(IMAGE_VALUE, imageStart);
                        // An image whose closing marker is not found is counted but gets no
                        // enclosure.
                        if (imageTagEnd > 0 && sItem != null)
                        {                    
                            String imageUrl = body.substring(imageStart, imageEnd);
                            Enclosure tmpEnclosure = new Enclosure("image/", imageUrl, sItem.Id);                        
                            sItem.addEnclosure(tmpEnclosure);
                        }
                        // The next search starts right after the current opening marker, so the
                        // loop ends once no later marker exists.
                        imageStart = body.indexOf(IMAGE_START, imageStart);
                    }
                }

                StoryHtml = body.toString();
                if (isStory)
                {
                    // Find the story break in the string
                    int str_break = StoryHtml.indexOf(STORY_BREAK);
                    // A break at index 0 is not cut, since the test is greater than zero;
                    // otherwise only the text after the marker is kept.
                    if (str_break > 0)
                    {
                        StoryHtml = StoryHtml.substring(str_break + STORY_BREAK.length());
                    }                           
                    sItem.setFullText(StoryHtml);
                    // Only the story path writes the full text back to the item.
                    return true;
                }
        
            }
        }
        catch (IOException e)
        {
            Log.e("hmark:MppServerBase", e.toString());
        }
        // Errors and non-story replies also return true; StoryHtml holds the body for non-story
        // requests.
        return true;
    }
}
