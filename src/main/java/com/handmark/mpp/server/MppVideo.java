package com.handmark.mpp.server;

import android.util.Log;

import com.handmark.mpp.common.ISupportProgress;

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

public class MppVideo extends MppServerBase
{

	private String mUrl = null;
	private String mVideoUrl = null;
	public static String mResponse;
	private boolean isError = false;
	private static final String delivery = "deliv=stream";
	private static final String videoSize = "&w=480&h=320";
	
	public int getCallId()
	{
		return SuperCallConstants.MppVideo;
	}
	
	/**
	 * Override this method to initialize proxy settings as part of object constructor
	 */
	@Override
	protected void initialze_proxy()
	{
	}

	public MppVideo(ISupportProgress iProgress, String url)
	{
		super(iProgress);
		mUrl = url;

		mUrl += (mUrl.contains("?") ? AND : "?") + delivery + videoSize;
	}

	public boolean isResponeError()
	{
		return isError;
	}

	public void setVideoUrl(String url)
	{
		mVideoUrl = url;
	}

	public String getVideoUrl()
	{
		return mVideoUrl;
	}

	public String getResponeString()
	{
		return (mResponse != null) ? mResponse : "";
	}

	@Override
	protected String ConstructURL()
	{
		return mUrl;
	}

	private class myXmlHandler extends DefaultHandler
	{
		private static final String tagMessage = "media";
		private static final String tagError = "error";
		private static final String location = "location";

		StringBuilder error;
		private boolean inError = false;

		public myXmlHandler()
		{
		}

		/**
		 * Gets be called on opening tags like:
		 * <tag>
		 * Can provide attribute(s), when xml was like:
		 * <tag attribute="attributeValue">
		 */
		@Override
		public void startElement(String uri, String name, String qName, Attributes atts)
		{
			if (name.equals(tagMessage))
			{
				mVideoUrl = atts.getValue(location);
			}
			else if (name.equals(tagError))
			{
				inError = true;
				isError = true;
				error = new StringBuilder();
			}
		}

		/**
		 * Gets be called on closing tags like:
		 * </tag>
		 */
		@Override
		public void endElement(String uri, String name, String qName) throws SAXException
		{
			if (name.equals(tagError) && error != null)
				mResponse = error.toString();
		}

		/**
		 * Gets be called on the following structure:
		 * <tag>characters</tag>
		 */
		@Override
		public void characters(char[] ch, int start, int length)
		{
			if (inError)
			{
				Log.w("MppShare Response", new String(ch));
				error.append(ch, start, length);
			}
		}
	}

	/**
	 * Parses the XML response for the video location or an error string
	 */
	public boolean ProcessResponse() throws EOFException
	{
		try
		{
			ByteArrayInputStream stm = new ByteArrayInputStream(data);

			new String(data);

			/* Get a SAXParser from the SAXParserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();
			// external entities are not resolved
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			/* Create a new ContentHandler and apply it to the XML-Reader */
			myXmlHandler myHeadlinesHandler = new myXmlHandler();

			xr.setContentHandler(myHeadlinesHandler);

			/* Parse the xml-data from our URL. */
			xr.parse(new InputSource(stm));
		}
		catch (IOException e)
		{
			isError = true;
			Log.e(TAG, e.toString());
		}
		catch (SAXException e)
		{
			isError = true;
			Log.e(TAG, e.toString());
		}
		catch (ParserConfigurationException e)
		{
			isError = true;
			Log.e(TAG, e.toString());
		}

		return true;
	}
}
