package com.handmark.mpp.server;

import android.util.Log;

import com.handmark.mpp.common.ISupportProgress;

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

/*
 * SuperCall class for posting a Share message
 */


public class MppShare extends MppServerBase
{
	private boolean isError = false;
	public String mResponse;
	
	/*
	 * constructor with PROGRESS indicator.
	 */
	public MppShare(ISupportProgress iProgress, String servlet)
	{
		super(iProgress);
		
		SERVLET = servlet;
	}
	
	public int getCallId()
	{
		return SuperCallConstants.MppShare;
	}

	/**
	 * Override this method to initialize proxy settings as part of object constructor
	 */
	@Override
	protected void initialze_proxy()
	{
	}
		
	public boolean isResponeError()
	{
		return isError;
	}
	
	public String getResponeString()
	{
		return (mResponse != null) ? mResponse : "";
	}
	/**
	 * override the method to construct 'POST' for the URL and return POST string 
	 */
 	@Override
	protected String ConstructPOST()
 	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, FORMAT, "gzip");
		return strBuilder.toString();
 	}	

	private class myXmlHandler extends DefaultHandler
	{ 
		private static final String tagMessage = "message";
		private static final String tagError = "error";
		
		StringBuilder message;
		StringBuilder error; 
		private boolean inMessage = false;
		private boolean inError = false;
		
	   public myXmlHandler ()
	   { 
	   }
	   
		/** Gets be called on opening tags like: 
		 * <tag> 
		 * Can provide attribute(s), when xml was like: 
		 * <tag attribute="attributeValue">*/ 
		@Override 
		public void startElement(String uri, String name, String qName, Attributes atts)
		{
			if(name.equals(tagMessage))
			{
				inMessage = true;
				message = new StringBuilder();
			}
			else if(name.equals(tagError))
			{
				inError = true;
				isError = true;
				error = new StringBuilder();
			}
		} 
		
		/** Gets be called on closing tags like: 
		 * </tag> */ 
		@Override 
		public void endElement(String uri, String name, String qName) throws SAXException
		{ 
		 if (name.equals(tagMessage) && message!=null)
		 {
			 mResponse = message.toString();
		 }
		 if (name.equals(tagError) && error!=null)
		 {
			 mResponse = error.toString();
		 }
		}
		
		/** Gets be called on the following structure: 
		 * <tag>characters</tag> */ 
	   @Override 
	   public void characters(char[] ch, int start, int length)
	   { 
		 if(inMessage)
		 {
			 message.append(ch, start, length);
		 }
		 if(inError)
		 {
			 error.append(ch, start, length);
		 }
	   }
	}
	
	/**
	 * Parses the gzipped XML response into a message or error string
	 */
	public boolean ProcessResponse() throws EOFException
	{
		try
		{
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			GZIPInputStream gs = new GZIPInputStream(stm);
			/* Get a SAXParser from the SAXParserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
		
			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();
			// external entities are not resolved
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			/* Create a new ContentHandler and apply it to the XML-Reader*/
			myXmlHandler myHeadlinesHandler = new myXmlHandler();		
			
			xr.setContentHandler(myHeadlinesHandler);
		
			/* Parse the xml-data from our URL. */
			xr.parse(new InputSource(gs));
		}
		catch (IOException e)
		{
			isError = true;
			Log.e(TAG,e.toString());
		}
		catch (SAXException e)
		{
			isError = true;
			Log.e(TAG,e.toString());
		}
		catch (ParserConfigurationException e)
		{
			isError = true;
			Log.e(TAG,e.toString());
		}

		return true;
	}
}
