package com.norbevia.mobile.server.runner;

/**
 * For Norbevia Workspace on Mobile
 * 
 */
public interface NorbeviaWorkspaceRunnerFactory extends ReportRunnerFactory
{
}
