package com.norbevia.mobile.server.runner;

/**
 * For Dewey (dewpoint) mode
 * 
 */
public interface DeweyReportRunnerFactory extends ReportRunnerFactory
{
}
