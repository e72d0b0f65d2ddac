package com.norbevia.mobile.server.c8;

import java.util.List;

/**
 * Contains the context (locales and burst value) for 
 * a request to run a c8 report or dashboard.
 */
public class MobContext
{
	/**
	 * The locale list for this request 
	 */
	public List<String> localeList;
	
	/**
	 * The burst value
	 */
	public String burstValue;
}
