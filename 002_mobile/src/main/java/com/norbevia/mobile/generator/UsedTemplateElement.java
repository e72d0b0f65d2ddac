package com.norbevia.mobile.generator;

/**
 * Keeps parallel arrays pairing each document ID with a template index; entry i of each belongs
 * together.
 */
final class UsedTemplateElement
 {
	private int[] templateIndexes;
	private String[] ids;


	/**
	 * Add a master ID for a specified document ID to the list.
	 */
	public void add( String id, int templateIndex )
	 {
		if( ids == null ) 
		 {
			ids = new String[1];
			ids[0] = id;

			templateIndexes = new int[1];
			templateIndexes[0] = templateIndex;
		 }
		else
		 {
			String[] tempIds = new String[ids.length+1];
			System.arraycopy( ids, 0, tempIds, 0, ids.length );
			tempIds[ids.length] = id;
			ids = tempIds;

			int[] tempIndex = new int[templateIndexes.length+1];
			System.arraycopy( templateIndexes, 0, tempIndex, 0, templateIndexes.length );
			tempIndex[templateIndexes.length] = templateIndex;
			templateIndexes = tempIndex;
		 }
	 }


	/**
	 * Get a document ID for the specified master ID.
	 */
	public String getId( int templateIndex )
	 {
		if( templateIndex < 0 || templateIndexes == null )
			return null;

		// If a template index is shared by several document IDs, the first one added is returned.
		for( int i=0; i<ids.length; ++i )
		 {
			if( templateIndex == templateIndexes[i] )
				return ids[i];
		 }

		return null;
	 }


	/**
	 * Get a master ID for the specified document ID.
	 */
	public int getTemplateIndex( String id )
	 {
		if( ids == null || templateIndexes == null )
			return -1;

		for( int i=0; i<ids.length; ++i )
		 {
			// A null entry in ids makes this throw, since equals is called on the stored value.
			if( ids[i].equals( id ) )
				return templateIndexes[i];
		 }

		return -1;
	 }


	/**
	 * Set the master ID for a specified document ID.  If the document ID does not exist in the list, then the pair is added to the list.
	 */
	public void setTemplateIndex( String id, int templateIndex )
	 {
		boolean valueSet = false;

		if( ids != null )
		 {
			// Every matching entry is updated; the pair is appended only when nothing matched.
			for( int i=0; i<ids.length; ++i )
			 {
				if( ids[i].equals( id ) )
				 {
					templateIndexes[i] = templateIndex;
					valueSet = true;
				 }
			 }
		 }

		if( !valueSet )
			add( id, templateIndex );
	 }
 }
