package com.norbevia.mobile.vm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The callback to serialize object. This is an alternative to java serialization
 * for which performance is terrible in J2ME.
 * Note: this interface is intentionally not in the client namespace it MUST be shared by Emulation and 
 * Client interpreters. In brief, don't merge it with the cpmSerializable one, maybe one day they could
 * be merged, maybe not.
 * 
 *
  */
public interface IVMSerializable 
{
	/**
	 * Load must read fields in exactly the order save wrote them, since the stream carries no
	 * field tags.
	 */
	public void onSerializableSave(DataOutputStream out) throws IOException;
	
	public void onSerializableLoad(DataInputStream in) throws IOException;
}
