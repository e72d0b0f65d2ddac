package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;

/**
 * A scene serializer. During serialization, the information is dumped into a disk cache of a platform.
 * 
 * parameters:
 * 
 *  @param obj - the object to serialize/deserialize.
 *  @param id - the cache id used to name the temporary cache files.
 */
public interface ISerializer
{
	// Save the object into the cache under the given ID.
	public void save(IVMSerializable obj, String id) throws CMException;
	
	// Retrieve the object from the cache. 
	public void load(IVMSerializable obj, String id) throws CMException;

	/**
	 * Nullable serializer, used as a default if no serializer are supplied.
	 */
	public static final ISerializer NULL = new ISerializer() {
		// Both methods do nothing, so a load leaves the object unchanged.
		public void save(IVMSerializable obj, String id)throws CMException {}
		public void load(IVMSerializable obj, String id)throws CMException {}
	};	
}
