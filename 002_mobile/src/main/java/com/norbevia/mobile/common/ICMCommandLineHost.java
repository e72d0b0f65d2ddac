package com.norbevia.mobile.common;

/**
 * ICMCommandLineHost
 * 
 * interface for command line parser clients
 * 
 */
public interface ICMCommandLineHost
{
	// host should supply the following implementations:
	//
	public void onCommandLineHelp(Object param);
	public int onCommandLineParseFlag(Object param, String flag, String flagValue);
	public int onCommandLineParseParameter(Object param, String parameter);
}
