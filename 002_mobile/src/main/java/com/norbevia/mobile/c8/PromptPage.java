package com.norbevia.mobile.c8;

import com.norbevia.developer.schemas.bibus._3.ParameterValue;

/**
 * Class that is used to keep track of user answers to Prompt Page.
 * 
 *
 */
public class PromptPage
{
	/**
	 * Prompt Definition string
	 */
	private String m_PromptPage;		
	/**
	 * Active Conversation associated with the Prompt Page
	 */
	private Conversation m_Conversation;
	/**
	 * User answers
	 */
	private ParameterValue[] m_Answers;
	
	/**
	 * Create new instance of PromptPage
	 * @param promptPage prompt definition
	 * @param conversation conversation associated with prompt
	 */
	public PromptPage(String promptPage, Conversation conversation)
	{
		// Answers stay null until setAnswers is called.
		m_PromptPage = promptPage;
		m_Conversation = conversation;
	}
	
	/**
	 * prompt definition
	 * @return prompt definition
	 */
	public String getPromptHtml()
	{
		return m_PromptPage;
	}
	
	/**
	 * conversation associated with the prompt page
	 * @return conversation associated with the prompt page
	 */
	public Conversation getConversation()
	{
		return m_Conversation;
	}
	
	/**
	 * User answers to the prompt page. If the prompt was not yet
	 * answered, the answer will be null.
	 * @param answers
	 */
	public void setAnswers(ParameterValue[] answers)
	{
		// The array is stored without copying, so later changes by the caller show through.
		m_Answers = answers;
	}
}
