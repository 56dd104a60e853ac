/*
 * Contract for objects written to a binary stream and read back, where reading also receives a
 * version string.
 */
package com.handmark.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface ISerializable {
	public boolean Serialize(DataOutputStream writer) throws IOException;
	public boolean Deserialize(DataInputStream reader, String version) throws IOException;	
}
