package com.norbevia.mobile.generator;

/**
 * Hands out template IDs in increasing order starting at 0, and links document IDs to templates
 * through the connector.
 */
public class TemplateSet
 {
	/**
	 * The latest number used for the template.
	 */
	private int m_currentTemplateIndex = -1;

	/**
	 * This list contains the templates used to generate the output.
	 */
	private TemplateList m_templates = null;

	/**
	 * This list contains the specifics of what template ID is used in which situation.
	 */
	private TemplateConnector m_templateConnector = null;


	/**
	 * Add a new template to the list.  The template ID and master ID are the same.
	 */
	public int addTemplate( IElement template )
	 {
		if( template == null )
			return -1;

		if( m_templates == null )
			m_templates = new TemplateList();

		// The pre-increment is evaluated before the second argument is read, so both get the new
		// value; for example, the first call passes 0 and 0.
		m_templates.add( ++m_currentTemplateIndex, m_currentTemplateIndex, template );
		return m_currentTemplateIndex;
	 }


	/**
	 * Add a new template to the list based on the specified master ID.
	 */
	public int addTemplate( int masterIndex )
	 {
		if( masterIndex < 0 )
			return -1;

		if( m_templates == null )
			m_templates = new TemplateList();

		// The master ID is not checked against existing templates; the new entry has no root
		// element until setTemplateRoot is called.
		m_templates.add( ++m_currentTemplateIndex, masterIndex );
		return m_currentTemplateIndex;
	 }


	/**
	 * Get the template root element for the specified template ID.
	 */
	public IElement getTemplate( int index )
	 {
		if( m_templates == null )
			return null;

		return m_templates.getTemplate( index );
	 }


	/**
	 * Get the latest template root element for the specified document ID.
	 */
	public IElement getLatestTemplate( String id )
	 {
		if( m_templates == null )
			return null;

		// This throws if templates exist but no connector has been added yet, because
		// m_templateConnector stays null until addTemplateConnector runs.
		int templateIndex = m_templateConnector.getLatestTemplateIndex( id );
		return m_templates.getTemplate( templateIndex );
	 }


	public IElement getLatestParentElement( String id )
	 {
		if( m_templates == null )
			return null;

		int templateIndex = m_templateConnector.getLatestTemplateIndex( id );
		return m_templateConnector.getParentElement( id, templateIndex );
	 }


	public int getLatestTemplateIndex( String id )
	 {
		// Unlike the other getters, this has no null guard; calling it before any connector is
		// added throws.
		return m_templateConnector.getLatestTemplateIndex( id );
	 }


	/**
	 * Add a new template connector object to the list.
	 */
	public void addTemplateConnector( String id, int masterIndex, IElement parentElement )
	 {		
		// A null or negative argument is dropped silently rather than reported.
		if( id == null || masterIndex < 0 || parentElement == null )
			return;

		if( m_templateConnector == null )
			m_templateConnector = new TemplateConnector();

		m_templateConnector.add( id, masterIndex, parentElement );
	 }


	/**
	 * Add a new template connector object to the list.  The specified path is used to locate the parent element in the template.
	 */
	public void addTemplateConnector( String id, int masterIndex, String parentNodePath )
	 {
		if( id == null || masterIndex < 0 || parentNodePath == null )
			return;

		if( m_templateConnector == null )
			m_templateConnector = new TemplateConnector();

		m_templateConnector.add( id, masterIndex, parentNodePath );
	 }


	/**
	 * Get the master ID for the specified document ID.
	 */
	public int getMasterIndex( String id )
	 {
		if( id == null || m_templateConnector == null )
			return -1;

		return m_templateConnector.getTemplateIndex( id );
	 }


	/**
	 * Get the master index for the specified root node.
	 */
	public int getMasterIndex( IElement templateRoot )
	 {
		if( templateRoot == null || m_templates == null )
			return -1;

		return m_templates.getMasterIndex( templateRoot );
	 }


	/**
	 * Get the document IDs that use the specified template.
	 */
	public String[] getIds( int masterIndex, String parentNodePath )
	 {
		// Throws if no connector has been added yet.
		return m_templateConnector.getIds( masterIndex, parentNodePath );
	 }


	/**
	 * Change the root/parent for the specified template.
	 */
	public void setTemplateRoot( int templateIndex, IElement rootElement )
	 {
		// Throws if no template has been added yet.
		m_templates.setRootElement( templateIndex, rootElement );
	 }
 }
