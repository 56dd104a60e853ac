/*
 * Describes a feed: a Group with descriptive strings, flags and optional image bytes, stored and
 * restored through ISerializable. Serialize writes fifteen fields in a fixed order (eleven
 * strings, the Group attribute string, then three booleans) and Deserialize reads them in that
 * same order, so the two must change together. ImageBytes, ImageByteCount and UICategory are not
 * part of the stream.
 */
package com.handmark.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Feed extends Group implements ISerializable
{
	public String LongName = "";
	public String SubjectId = "";
	public String Language = "";
	public byte[] ImageBytes = null;
	public int ImageByteCount = 0;
	public boolean UICategory = false;
	public String Link = "";
	public String Web = "";
	public String Token = "";
	public String Timestamp = "";
	public String BookmarkId = "";
	/**
	 * Kept as the text "true" or "false" so it can be written with writeUTF; the initial empty
	 * value reads as not exact.
	 */
	private String Exact = "";
	private boolean bDefault = false;
	private boolean bFromParent = false;
	private boolean bBrowseable = false;

	public Feed()
	{
	}

	public Feed(String id, String name)
	{
		Id = id;
		Label = name;
	}

	public void setBookmarkId(String id)
	{
		BookmarkId = id;
	}

	public void setExact(boolean bExact) 
	{
		if (bExact)
			Exact = "true";
		else
			Exact = "false";
	}
	
	public boolean isExact()
	{		
		return Exact.equals("true");
	}

	public String getToken() 
	{
		return Token;
	}

	public void setToken(String token) 
	{
		Token = token;
	}


	public boolean isBrowseable() 
	{
		return bBrowseable;
	}

	public void setBrowseable(boolean isbrowseable) 
	{
		bBrowseable = isbrowseable;
	}
	
	public boolean isDefault()
	{
		return bDefault;
	}
	
	public void setDefault(boolean isdefault)
	{
		bDefault = isdefault;
	}
	
	public boolean fromParentAccount() 
	{
		return bFromParent;
	}  

	public void setFromParentAccount(boolean fromParent) 
	{
		bFromParent = fromParent;
	}


	public String toString()
	{
		return Label;
	}

	/**
	 * Returns true whenever all fields were read; a short or broken stream raises IOException
	 * instead of returning false. The attribute string goes through setAttribute rather than being
	 * assigned directly.
	 */
	public boolean Deserialize(DataInputStream reader, String version) throws IOException
	{
		boolean bResult = false;
		Id = reader.readUTF();
		LongName = reader.readUTF();
		Label = reader.readUTF();
		SubjectId = reader.readUTF();
		Exact = reader.readUTF();
		Language = reader.readUTF();		
		Link = reader.readUTF();
		Web = reader.readUTF();
		Token = reader.readUTF();
		Timestamp = reader.readUTF();
		BookmarkId = reader.readUTF();
		setAttribute(reader.readUTF());
		bDefault = reader.readBoolean();
		bFromParent = reader.readBoolean();
		bBrowseable = reader.readBoolean();
		
		bResult = true;
		return bResult;
	}
	
	/**
	 * Returns true once every field is written; a write failure raises IOException.
	 */
	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		boolean bResult = false;
		writer.writeUTF(Id);
		writer.writeUTF(LongName);
		writer.writeUTF(Label);		
		writer.writeUTF(SubjectId);
		writer.writeUTF(Exact);
		writer.writeUTF(Language);
		writer.writeUTF(Link);
		writer.writeUTF(Web);
		writer.writeUTF(Token);
		writer.writeUTF(Timestamp);
		writer.writeUTF(BookmarkId);
		writer.writeUTF(attrs);
		writer.writeBoolean(bDefault);
		writer.writeBoolean(bFromParent);
		writer.writeBoolean(bBrowseable);
		
		bResult = true;
		return bResult;
	}
}
