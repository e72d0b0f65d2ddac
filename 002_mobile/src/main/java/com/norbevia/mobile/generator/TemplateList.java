/*
 * Keeps three parallel arrays in which position i holds one template's ID, its master ID and its
 * root element, so each lookup is a linear scan that matches on one array and returns from
 * another. Both add methods grow all three arrays by exactly one slot per call, which keeps their
 * lengths equal; setRootElement later fills a root that was added empty. Duplicate template IDs
 * are kept: getTemplate returns the first match and setRootElement updates every match.
 */
package com.norbevia.mobile.generator;

final class TemplateList
 {
	private int[]         templateIndexes;
	private int[]         masterIndexes;
	private IElement[] rootElements;


	/**
	 * Append a template ID, its master ID and its root element to the list.
	 */
	public void add( int templateIndex, int masterIndex, IElement rootElement )
	 {		
		// The first call allocates all three arrays together, so a null templateIndexes also means
		// the other two are null.
		if( templateIndexes == null ) 
		 {
			templateIndexes = new int[1];
			templateIndexes[0] = templateIndex;

			masterIndexes = new int[1];
			masterIndexes[0] = masterIndex;

			rootElements = new IElement[1];
			rootElements[0] = rootElement;
		 }
		else
		 {
			// Each append copies the whole array into a new one that is one slot longer, so n adds
			// cost O(n²) copying in total.
			int [] tempIndex = new int[templateIndexes.length+1];
			System.arraycopy( templateIndexes, 0, tempIndex, 0, templateIndexes.length );
			tempIndex[templateIndexes.length] = templateIndex;
			templateIndexes = tempIndex;

			tempIndex = new int[masterIndexes.length+1];
			System.arraycopy( masterIndexes, 0, tempIndex, 0, masterIndexes.length );
			tempIndex[masterIndexes.length] = masterIndex;
			masterIndexes = tempIndex;

			IElement[] tempRoot = new IElement[rootElements.length+1];
			System.arraycopy( rootElements, 0, tempRoot, 0, rootElements.length );
			tempRoot[rootElements.length] = rootElement;
			rootElements = tempRoot;
		 }
	 }


	/**
	 * Append a template ID and its master ID to the list; the root element is left empty.
	 */
	public void add( int templateIndex, int masterIndex )
	 {		
		if( templateIndexes == null ) 
		 {
			templateIndexes = new int[1];
			templateIndexes[0] = templateIndex;

			masterIndexes = new int[1];
			masterIndexes[0] = masterIndex;

			// The new root slot stays null; e.g. after add(0,0,r0) then add(1,0), rootElements is
			// {r0, null} and getTemplate(1) returns null until setRootElement(1, r) is called.
			rootElements = new IElement[1];
		 }
		else
		 {
			int [] tempIndex = new int[templateIndexes.length+1];
			System.arraycopy( templateIndexes, 0, tempIndex, 0, templateIndexes.length );
			tempIndex[templateIndexes.length] = templateIndex;
			templateIndexes = tempIndex;

			tempIndex = new int[masterIndexes.length+1];
			System.arraycopy( masterIndexes, 0, tempIndex, 0, masterIndexes.length );
			tempIndex[masterIndexes.length] = masterIndex;
			masterIndexes = tempIndex;

			IElement[] tempRoot = new IElement[rootElements.length+1];
			System.arraycopy( rootElements, 0, tempRoot, 0, rootElements.length );
			tempRoot[rootElements.length] = null;
			rootElements = tempRoot;
		 }
	 }


	public int getMasterIndex( IElement rootElement )
	 {
		if( masterIndexes == null || rootElements == null )
			return -1;

		for( int i=0; i<rootElements.length; ++i )
		 {
			// Null roots are skipped, so a template added without a root cannot be found here
			// until one is set.
			if( rootElements[i] != null && rootElements[i].equals( rootElement ) )
				return masterIndexes[i];
		 }

		return -1;
	 }


	/**
	 * Get the template for the specified template index.
	 */
	public IElement getTemplate( int id )
	 {
		if( templateIndexes == null || rootElements == null )
			return null;

		for( int i=0; i<templateIndexes.length; ++i )
		 {
			if( templateIndexes[i] == id )
				return rootElements[i];
		 }

		return null;
	 }


	/**
	 * Set the root element for a template.
	 */
	public void setRootElement( int templateIndex, IElement rootElement )
	 {
		// A non-null rootElements means templateIndexes was allocated in the same add call, so the
		// loop below can read it.
		if( templateIndex < 0 || rootElements == null )
			return;

		for( int i=0; i<templateIndexes.length; ++i )
		 {
			if( templateIndexes[i] == templateIndex )
				 rootElements[i] = rootElement;
		 }

		return;
	 }
		
 }
