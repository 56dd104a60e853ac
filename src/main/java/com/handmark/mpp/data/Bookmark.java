/*
 * Keeps a bookmark's element ids in two forms that must stay in step: the comma-joined Content
 * string and the parsed elements list. setElements rebuilds both from one string, and addElement
 * and removeElement update the list and the string together. Serialize and Deserialize write and
 * read the fields in one fixed order, so any change to one must be mirrored in the other.
 */
package com.handmark.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

// Holds a labelled, comma-separated list of element ids (e.g. feeds).
public class Bookmark extends Group implements ISerializable {
	/**
	 * Returned by getParentId and written last but one in the serialized form.
	 */
	public String containerId = "";
	private boolean bDefault = false;
	private boolean bBrowseable = false;	// if from browseable list.
	private int nDisplayIndex = 0;
	public String subjectId = "";
	/**
	 * Parsed form of Content with empty ids dropped; feedsExist and firstFeed read only its first
	 * entry.
	 */
	private ArrayList<String> elements = new ArrayList<String>();
	private String Content = "";
	
	public String getContent() {
		return Content;
	}
	
	public void setContent(String content) {
		Content = content;
	}
	
	/**
	 * Only the first id is checked, so a list whose first id lacks the "F" prefix reports no feeds
	 * even if later ids have it.
	 */
	public boolean feedsExist() {
		if ((elements.size() > 0) && (elements.get(0).startsWith("F"))) return true;
		
		return false;
	}
	
	public String firstFeed() {
		return feedsExist() ? elements.get(0) : "";
	}
	
	/**
	 * Content keeps the raw string while the list drops empty pieces: "F1,,F2," gives [F1, F2],
	 * and "" gives an empty list.
	 */
	private void setElements(String content) {
		Content = content;
		if (elements != null)
			elements.clear();
		else
			elements = new ArrayList<String>();
		
		String[] ele = content.split(",");
		for(String str : ele) {
			if (str.length() > 0)
				elements.add(str);
		}
	}
	
	public void clearElements() {
		setElements("");
	}
	
	public void saveFeedItems() {
	}
	
	@Override
	public String toString()
	{
		return Label;
	}
	
	/**
	 * Duplicate ids are ignored; a comma is added only when Content already has text, so the first
	 * id is not preceded by one.
	 */
	public void addElement(String elementId) {
		if (!elements.contains(elementId))
		{
			elements.add(elementId);
			if (Content.length() > 0)
				Content += ",";
			Content += elementId;
		}
	}
	
	/**
	 * Content is rebuilt from the list after the removal, so any empty segments in the raw string
	 * disappear here.
	 */
	public void removeElement(String elementId) {
		if (elements.contains(elementId))
		{
			elements.remove(elementId);
			Content = "";
			for(int i = 0, count = elements.size(); i < count; i++)
			{
				if (Content.length() > 0)
					Content += ",";
				Content += elements.get(i);
			}
		}
	}

	public String getParentId() {
		return containerId;
	}

	public void setParentId(String id) {
		containerId = id;
	}

	public boolean fromParentAccount() {
		return !bBrowseable;
	}

	public int getDisplayIndex() {
		return nDisplayIndex;
	}

	public void setDisplayIndex(int value) {
		nDisplayIndex = value;
	}

	public boolean isBrowseable() {
		return bBrowseable;
	}

	public void setBrowseable(boolean isbrowseable) {
		bBrowseable = isbrowseable;
	}

	public boolean isDefault() {
		return bDefault;
	}

	public void setDefault(boolean isdefault) {
		bDefault = isdefault;
	}

	public Bookmark() {
	}
	
	public Bookmark(String id, String label, String content) {
		Id = id;
		Label = label;
		setElements(content);
	}
	
	/**
	 * Reads the fields in exactly the order Serialize writes them; a mismatch would shift every
	 * later field.
	 */
	@Override
	public boolean Deserialize(DataInputStream reader, String version)
			throws IOException {
		Id = reader.readUTF();
		Label= reader.readUTF();
		String content = reader.readUTF();
		setElements(content);
		setAttribute(reader.readUTF());
		bDefault = reader.readBoolean();
		bBrowseable = reader.readBoolean();
		nDisplayIndex = reader.readInt();
		containerId = reader.readUTF();
		subjectId = reader.readUTF();

		return true;
	}

	/**
	 * Content is written as stored, not rebuilt from the list, so raw separators survive a round
	 * trip.
	 */
	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		writer.writeUTF(Id);
		writer.writeUTF(Label);
		writer.writeUTF(Content);
		writer.writeUTF(attrs);
		writer.writeBoolean(bDefault);
		writer.writeBoolean(bBrowseable);
		writer.writeInt(nDisplayIndex);
		writer.writeUTF(containerId);
		writer.writeUTF(subjectId);
		
		return true;
	}
}
