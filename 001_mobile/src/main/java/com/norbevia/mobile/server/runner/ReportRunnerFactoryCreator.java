/*
 * Hands out one factory for each runner kind, plus a lookup that picks the factory matching a
 * run-properties bundle; RunnerFactoryCreatorImpl implements it.
 */
package com.norbevia.mobile.server.runner;

public interface ReportRunnerFactoryCreator {

	public ReportRunnerFactory getReportRunnerFactory(RunProperties runProperties);
	public ActiveReportRunnerFactory getActiveRunnerFactory();
	public DeweyReportRunnerFactory  getDeweyReportRunnerFactory();
	public ShortcutReportRunnerFactory getShortcutRunnerFactory();
	public NorbeviaWorkspaceRunnerFactory getNorbeviaWorkspaceRunnerFactory();
	public RegularReportRunnerFactory getRegularRunnerFactory();
	
}
