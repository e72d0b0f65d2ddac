/*
 * Holds one factory of each runner kind, all created in the constructor, and maps a run's
 * classified type to the matching factory. getInstance returns a shared static instance. The
 * public constructor still allows separate instances, each with its own set of factories.
 */
package com.norbevia.mobile.server.runner;

public class RunnerFactoryCreatorImpl implements ReportRunnerFactoryCreator{
	
	/**
	 * Created eagerly when the class loads, so every caller of getInstance shares these factory
	 * objects.
	 */
	private static final ReportRunnerFactoryCreator instance = new RunnerFactoryCreatorImpl();
	
	public static ReportRunnerFactoryCreator getInstance() {
		return instance;
	}
	
	private RegularReportRunnerFactory regularReportRunnerFactory;
	private ActiveReportRunnerFactory activeReportRunnerFactory;
	private NorbeviaWorkspaceRunnerFactory norbeviaWorkspaceRunnerFactory;
	private DeweyReportRunnerFactory deweyReportRunnerFactory;
	private ShortcutReportRunnerFactory shortcutReportRunnerFactory;
	
	public RunnerFactoryCreatorImpl(){
		regularReportRunnerFactory = new RegularReportRunnerFactoryImpl();
		activeReportRunnerFactory = new ActiveReportRunnerFactoryImpl();
		norbeviaWorkspaceRunnerFactory = new NorbeviaWorkspaceRunnerFactoryImpl();
		deweyReportRunnerFactory = new DeweyReportRunnerFactoryImpl();
		shortcutReportRunnerFactory = new ShortcutReportRunnerFactoryImpl();
	}

	@Override
	public ReportRunnerFactory getReportRunnerFactory(RunProperties runProperties) {
		
		// Dispatch follows RunProperties.getRunnerType, so any change to how runs are classified
		// changes which factory is returned here. For a given instance, each factory returned is
		// the same object on every call.
		switch(runProperties.getRunnerType())
		{
			case DEWEY: 
				return getDeweyReportRunnerFactory();
			case ACTIVE_REPORT: 
				return getActiveRunnerFactory();
			case SHORTCUT: 
				return getShortcutRunnerFactory();
			case NORBEVIA_WORKSPACE: 
				return getNorbeviaWorkspaceRunnerFactory();
			case REGULAR_REPORT: 
				return getRegularRunnerFactory();
			default: 
				return null;
		}
	}

	@Override
	public RegularReportRunnerFactory getRegularRunnerFactory() {
		return regularReportRunnerFactory;
	}

	@Override
	public ActiveReportRunnerFactory getActiveRunnerFactory() {
		return activeReportRunnerFactory;
	}

	@Override
	public NorbeviaWorkspaceRunnerFactory getNorbeviaWorkspaceRunnerFactory() {
		return norbeviaWorkspaceRunnerFactory;
	}

	@Override
	public ShortcutReportRunnerFactory getShortcutRunnerFactory() {
		return shortcutReportRunnerFactory;
	}

	@Override
	public DeweyReportRunnerFactory getDeweyReportRunnerFactory() {
		return deweyReportRunnerFactory;
	}
	
}
