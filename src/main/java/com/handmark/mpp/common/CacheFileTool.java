/*
 * Saves and loads ISerializable objects to a named cache file, either in the app's private storage
 * or in a directory on the SD card. The choice of store is fixed at construction. With the SD
 * card, OpenReader and OpenWriter both go through sdFileGet, which first creates the directory and
 * file and moves any private-storage copy onto the card. Save writes the application's version
 * name as a UTF header before the object's data, and Load reads that header back and passes it to
 * Deserialize, so the two must stay in step. The Writer and Reader fields hold the stream of the
 * latest Save or Load call.
 */
package com.handmark.mpp.common;

import android.content.Context;
import android.util.Log;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ISerializable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CacheFileTool
{

	protected static final String TAG  = "hmark:CacheFileTool";
	
	protected String mFileName = "";
    /**
     * Card directory prefix. The file path is this string joined directly to mFileName, with no
     * separator added.
     */
    protected String mSdDir = "";

    protected Context mContext = null;
    /**
     * True only when the constructor asked for card storage and the card was reported available at
     * that moment; it is not rechecked later.
     */
    private boolean mStoreOnSD = false; 
    
    protected DataOutputStream Writer = null;
    protected DataInputStream Reader = null;
    
    public CacheFileTool( String fileName, Context ctx, boolean oncache)
    {
        mContext = ctx;
        mFileName = fileName;
        
        // Cache files go to the SD card when requested and the card is available
        mStoreOnSD = oncache && Configuration.getSDCardStatus();
        if(mStoreOnSD)
            mSdDir = Configuration.getSDCardRoot() + Configuration.getProperty("sdlocation");
    }


    /**
     * Removes the whole card cache directory, including subdirectories, whichever instance wrote
     * the files. Does nothing when the card is unavailable.
     */
    public static void clearSDcard()
    {
        if(Configuration.getSDCardStatus()) // delete all file in cache directory
        {
            File cacheDir = new File(Configuration.getSDCardRoot()
                    + Configuration.getProperty("sdlocation"));

            if(cacheDir.exists())
                deleteDirectory(cacheDir);
        }
    }
    
    /**
     * Deletes the children depth-first so the directory is empty when its own delete runs. The
     * return value reflects only that final delete, not failures on the children.
     */
    static boolean deleteDirectory(File path)
    {
        if(path.exists())
        {
            File[] files = path.listFiles();
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory())
                {
                    deleteDirectory(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        return(path.delete());
    }
        
    //
    // Delete the cached version of the file
    //
    public void DeleteCacheFile()
    {
        // Deletes only from the store this instance was bound to; a copy in the other store is
        // left as it is.
        if(mStoreOnSD){
            File file = new File( mSdDir + mFileName);

            if(file.exists())
                file.delete();
        } else
            mContext.deleteFile( mFileName );
    }

    
    /**
     * Returns true only if Serialize reports success. An exception while writing the header or the
     * body is logged and yields false, and the stream is closed either way. When no stream can be
     * opened, it returns false without writing anything.
     */
    public boolean Save( ISerializable obj )
    {
    	
        Writer = OpenWriter();
        if( Writer == null )
            return false;
        boolean retVal = false;
        
        try
        {
        	Configuration.setApplicationContext(mContext);
        	Writer.writeUTF(Configuration.getVersionName());  // version header, read back by Load
            retVal = obj.Serialize( Writer );
        }
        catch( Exception e )
        {
        	Log.w(TAG, e.toString());
            retVal = false;
        }
        try
        {
            Writer.flush();
            Writer.close();
        }
        catch( IOException e )
        {
        	Log.w(TAG, e.toString());
        }
        return retVal;
    }
    
    /**
     * Returns false when no stream opens, when the file ends before the header or body is
     * complete, or on another I/O error; otherwise it returns what Deserialize reports. With the
     * card store, OpenReader may create an empty file, so readUTF then hits end of file and Load
     * returns false.
     */
    public boolean Load( ISerializable obj )
    {
        Reader = OpenReader();
        boolean retVal;
        if( Reader == null )
        {
            retVal = false;
        }
        else
        {
            try
            {
            	String version = Reader.readUTF(); // read version
                retVal = obj.Deserialize( Reader, version );

                // Closed here only on the normal path; each catch block below closes the stream
                // itself.
                Reader.close();
            }
            catch( EOFException e )
            {
            	Log.w(TAG, e.toString());
                retVal = false;
                try { Reader.close(); } catch( IOException x ) { Log.w(TAG, x.toString()); }
            }
            catch( IOException e )
            {
            	Log.w(TAG, e.toString());
                retVal = false;
                try { Reader.close(); } catch( IOException x ) { Log.w(TAG, x.toString()); }
            }
        }
        return retVal;
    }

    /**
     * Copies a private-storage file, opened by name through the context, to a card file in one
     * channel transfer. Both channels are closed even when the copy fails, and the IOException
     * still reaches the caller.
     */
    protected void copyCacheFileNIO(String src, File dst) throws IOException
    {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try
        {
            FileInputStream inStream = mContext.openFileInput( src );
            inChannel = inStream.getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }

    }
   
    /**
     * Checks the card path even when this instance uses private storage; mSdDir is then empty and
     * the path is just the file name.
     */
    public boolean sdFileExists()
    {
        File file = new File( mSdDir + mFileName);
        return file.exists();
    }
    
    /**
     * Returns the SD cache file, creating the directory and file if needed. A copy in private
     * storage is moved onto the card, unless the card's copy is newer, and deleted from the device.
     */
    protected File sdFileGet()
    {
        File devFile;
        devFile = mContext.getFileStreamPath(mFileName);
        File file = new File( mSdDir + mFileName);
        File cacheDir = new File(mSdDir);
        try
        {
            if(!cacheDir.exists()) // make cache dir if not exist
            {
                cacheDir.mkdirs();
            }
            if (devFile.exists()) //cache is on device so move to sd
            {
                if (file.exists()) //cache already on sd, check if newer
                {
                    // Example: with the device copy modified at 200 and the card copy at 100, the
                    // card copy is deleted and replaced. With 100 and 200, the card copy stays and
                    // the device copy is discarded.
                    if(devFile.lastModified() > file.lastModified())
                    {
                        file.delete();
                    }
                }
                // The device copy is moved only when the card has no copy or an older one, which
                // was deleted above; a newer card copy is kept.
                if (file.createNewFile())
                    copyCacheFileNIO(mFileName, file );
                mContext.deleteFile( mFileName ); // remove from device while we are at it
            }
            else if (!file.exists()) {
                // Makes sure a file exists so that opening it does not throw. A newly created file
                // is empty.
                file.createNewFile();
            }
        }
        catch( IOException e )
        {
        	Log.w(TAG, e.toString());
        }

        return file;
    }

    /**
     * Returns null when the context is null or the file cannot be opened, and callers treat null
     * as failure. A missing private-storage file raises FileNotFoundException, which is logged
     * here.
     */
    protected DataInputStream OpenReader()
    {
        DataInputStream retVal = null;

        try
        {
            if( mContext != null )
            {
                if(mStoreOnSD){  // use sd card for cache
                    File file;
                    file = sdFileGet();
                    retVal = new DataInputStream( new FileInputStream( file ) );    
                }
                else
                {
                    FileInputStream stm = mContext.openFileInput( mFileName );
                    retVal = new DataInputStream( stm );
                }
            }
        }
        catch( FileNotFoundException e )
        {
        	Log.w(TAG, e.toString());
        } 

        return retVal;
    }

    /**
     * Opening truncates existing content in either store. Returns null under the same conditions
     * as OpenReader.
     */
    protected DataOutputStream OpenWriter()
    {
        DataOutputStream retVal = null;

        try
        {
            if( mContext != null )
            {
                if(mStoreOnSD){  // use sd card for cache
                    File file;
                    file = sdFileGet();
                    retVal = new DataOutputStream( new FileOutputStream( file ) );
                }
                else{
                    FileOutputStream stm = mContext.openFileOutput( mFileName,  Context.MODE_PRIVATE );
                    retVal = new DataOutputStream( stm );
                }
            }
        }
        catch( FileNotFoundException e )
        {
        	Log.w(TAG, e.toString());
        } 

        return retVal;
    }

}
