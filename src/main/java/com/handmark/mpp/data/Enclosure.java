/*
 * Represents one media attachment of a story (thumbnail, image, video, HTML or full-story
 * content), identified by a type string, a URL and an optional bookmark id, and supplies its image
 * bytes. getBitmap decodes the bytes held in FullImage or, when there are none, queues
 * mImageRunnable at the front of the ItemsDataCache image queue. That runnable downloads the
 * image, stores the bytes, notifies the listener given to setImageReadyListener and flags the
 * owning bookmark item. Serialize and Deserialize write and read the id, type, URL and content,
 * plus length-prefixed image bytes for thumbnails only.
 */
package com.handmark.mpp.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import com.handmark.mpp.server.MppImage;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Enclosure 
{
	protected static final String TAG = "mpp:Enclosure";
	/**
	 * Same value as Constants.TYPE_THUMB; it selects thumbnail-only serialization of the bytes and
	 * the smaller download size.
	 */
	private static final String TYPE_THUMB = "thumb";
	private int id = 0;
	private String StoryId = "";
	private String Bookmark = "";
	private String Type = "";
	private String Content = "";
	private String Url = "";
	
	/**
	 * Encoded image bytes; null until downloaded or deserialized, and cleared by imageRemove for
	 * "image/" types.
	 */
	public byte[] FullImage = null;
	
	/**
	 * Set together with imageView by setImageReadyListener; the download callback reports to it.
	 */
	private ImageReadyListener imageListener = null;
	public View imageView = null;
	
	public interface ImageReadyListener
	{
		public void onImageReady(Enclosure image);
	}	
	
	public Enclosure()
	{
		Type = "";
		Content = "";
		Url = "";
	}
	
	public Enclosure(String type, String url, String story)
	{
		StoryId = story;
		Type = type;
		Url = url;
		Content = "";
	}

	public Enclosure(String type, String url, String content, String story, String bookmark)
	{
		StoryId = story;
		Bookmark = bookmark;
		Type = type;
		Url = url;
		Content = content;
	}

	public void setType (String type)
	{
		Type = type;
	}
	
    public String getStoryId()
    {
    	return StoryId;
    }
    
	public void setStoryId(String story)
	{
		StoryId = story;
	}
	
	public void setBookmark(String bookmark)
	{
		Bookmark = bookmark;
	}
	
	public int getID()
	{
		return id;
	}
	
	public void setID(int idx)
	{
		id = idx;
	}
	
	public void setContent(String content)
	{
		Content = content;
	}
	
	public String getContent()
	{
		return Content;
	}
	
	public void setUrl(String url)
	{
		Url = url;
	}
	
	public String getUrl()
	{
		return Url;
	}
	
	public void setImageReadyListener(ImageReadyListener listener, View vi)
	{
		imageListener = listener;
		imageView = vi;
	}
	
	public boolean isHTML()
    {
    	return (Type.equals(Constants.TYPE_HTML)); 
    }
    
    public boolean isFullstory()
    {
    	return Type.equals(Constants.TYPE_FS);
    }
	
    public boolean isThumb()
    {
    	return Type.equals(TYPE_THUMB); 
    }

    /**
     * Prefix match, so any "image/..." type such as "image/jpeg" counts.
     */
    public boolean isImage()
    {
    	return Type.startsWith(Constants.TYPE_IMAGE); 
    }
    
    public boolean isVideo()
    {
    	return Type.startsWith(Constants.TYPE_VIDEO); 
    }
    
    /**
     * Frees the bytes only for "image/" types; thumbnail bytes stay, since Serialize writes them.
     */
    public void imageRemove()
    {
    	if (Type.startsWith(Constants.TYPE_IMAGE))
    		FullImage = null;
    }
    
    /**
     * Returns null when no bytes are held and queues a download; each such call queues another
     * request, and the image arrives later through the listener. On OutOfMemoryError all full
     * images in the cache are freed and null is returned.
     */
    public Bitmap getBitmap()
    {
    	Bitmap bitmap = null;
    	
    	try
    	{		   
    		if (FullImage != null)
    		{
  		    	bitmap = BitmapFactory.decodeByteArray(FullImage, 0, FullImage.length);  		          		
    		}
  		    else
  		    {
  		        // Otherwise, push request for new image
	        	ItemsDataCache.getInstance().pushImageRequestAtFront(mImageRunnable);
  		    }
    	}
    	catch(OutOfMemoryError e) {Log.w(TAG, "OutOfMemoryError"); ItemsDataCache.getInstance().freeAllFullImages(); }
        catch(ArrayIndexOutOfBoundsException e){Log.w(TAG, "ArrayIndexOutOfBoundsException"); }            
        catch(RuntimeException e) {Log.w(TAG, "RuntimeException"); }
        return bitmap;
    }  
	
	/**
	 * Must read fields in exactly the order Serialize writes them; StoryId and Bookmark are not in
	 * the stream and keep their current values.
	 */
	public void Deserialize(DataInputStream reader, String version) throws IOException
	{
		id = reader.readInt();
		Type = reader.readUTF();
		Url = reader.readUTF();
		Content = reader.readUTF();
	
		if (Type.equals(TYPE_THUMB))
	    {
	    	// A length of 0 leaves FullImage null.
	    	int bytes = reader.readInt();
	    	if (bytes > 0)
	    	{
	    		FullImage = new byte[bytes];
	    		reader.readFully(FullImage);
	    	}
	    }
	}
	
	public void Serialize(DataOutputStream writer) throws IOException
	{
		writer.writeInt(id);
	    writer.writeUTF(Type);
	    writer.writeUTF(Url);
	    writer.writeUTF(Content);

	    // Writes a 0 length when there are no bytes, so Deserialize always finds the length it
	    // expects for a thumbnail.
	    if (Type.equals(TYPE_THUMB))
	    {
	    	if (FullImage != null)
	    	{
	    		writer.writeInt(FullImage.length);
	    		writer.write(FullImage);
	    	}
	    	else
	    		writer.writeInt(0);
	    }
	}

    /**
     * Requests a square image sized by Utils.getPixels from 150 for thumbnails or 640 otherwise;
     * only a response with more than zero bytes replaces FullImage and triggers the callbacks.
     */
    private final Runnable mImageRunnable = new Runnable() 
    {
        public void run() 
        {
        	int pixels = 0;    		

    		if (Type.equals(TYPE_THUMB))
    		{
    			pixels = Utils.getPixels(Configuration.getApplicationContext(), 150);
    		}
    		else
    		{
    			pixels = Utils.getPixels(Configuration.getApplicationContext(), 640);        			
    		}
        	
			try 
			{
				MppImage ps = new MppImage(null, Url, pixels, pixels);	
	   			if (ps.Process(true))
	   	        {
	   				ps.ProcessResponse();
	   	       		if (ps.ImageBytes > 0)
					{	
	   	       			FullImage = ps.Image;
	   					if (imageListener != null)		    					
	   						imageListener.onImageReady(Enclosure.this);
	   					
	   					// When the enclosure belongs to a bookmark, that bookmark item is flagged
	   					// through SetDirty once the image has arrived.
	   					if (!Bookmark.equals(""))
	   					{
	   						BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(Bookmark);
	   						if (bItem != null)
	   							bItem.SetDirty();
	   					}
	   				}
	   	       		else
	   	        	{
	   	        		Log.w(TAG, "Invalid Full image bitmap returned.");
	   	        	}
	   	        }
	   			
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}			
        }
    };    
}
