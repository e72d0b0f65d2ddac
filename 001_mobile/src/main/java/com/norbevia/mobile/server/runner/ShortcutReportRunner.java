package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachine;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.MemoPartManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;

/**
 * This class implements IC8ReportRunner because reports and workspaces can have shortcuts
 * pointing to them.  For viewing/rendering a shortcut is transparent, the content is
 * rendered identically.  This class only searches for the source of the shortcut.
 * If found, it creates a report runner for the source and delegates the running
 * to the report runner for the source.
 *
 */
public class ShortcutReportRunner implements IC8ReportRunner {

    private IC8ReportRunner delegate;

    public ShortcutReportRunner(RunProperties runProperties, 
                                ReportRunnerFactoryCreator factoryCreator,
                                C8PortalTreeQueryMachineFactory portalTreeFactory) throws CMException {
        // The lookup uses the shortcut's sourcePath, not its own path, so the source object is
        // what gets resolved and run.
        C8PortalTreeQueryMachine portalTree = portalTreeFactory.createC8PortTreeQueryMachine(runProperties.c8Connection);
        C8.PortalItem[] portalItems = portalTree.find(runProperties.portalItem.sourcePath);
        // Exactly one match is required; zero matches or an ambiguous result both fail with error
        // 2000 rather than picking one.
        if (portalItems.length != 1) {
            throw new CMException(2000);
        }
        // so we have a portalItem for the source
        RunProperties sourcePathRunProperties = runProperties.withPortalItem(portalItems[0]);
        // The factory is chosen from the source item's properties, so a shortcut to a workspace
        // and a shortcut to a report get different runners.
        ReportRunnerFactory runnerFactory = factoryCreator.getReportRunnerFactory(sourcePathRunProperties);

        // Passing the same factories on means a shortcut that points at another shortcut resolves
        // again through this class.
        this.delegate = runnerFactory.create(sourcePathRunProperties, factoryCreator, portalTreeFactory);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality depend only on the delegate, so two shortcut runners for the same
        // source compare equal.
        result = prime * result + ((delegate == null) ? 0 : delegate.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final ShortcutReportRunner other = (ShortcutReportRunner) obj;
        if (delegate == null) {
            if (other.delegate != null)
                return false;
        } else if (!delegate.equals(other.delegate))
            return false;
        return true;
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The delegate is always set once the constructor returns, so this never sees null on a
        // constructed object.
        return delegate.toString();
    }

    public void runReport(C8Connection c8Connection, int[] targetUserIDs, String outputFormat)
            throws CMException {
        delegate.runReport(c8Connection, targetUserIDs, outputFormat);
    }

    /**
     * The memo part manager is not forwarded to the delegate; calls here have no effect.
     */
    public void setMemoPartManager(MemoPartManager memoPartManager) {
    }

    /**
     * Returns null instead of the delegate's processor, so callers must not expect output
     * processing through the shortcut runner.
     */
    public IReportOutputProcessor getReportOutputProcessor() {
        return null;
    }

    public boolean isRenderAssociatedWithUserInbox() {
        return delegate.isRenderAssociatedWithUserInbox();
    }

    public void setRenderAssociatedWithuserInbox(boolean associated) {
        delegate.setRenderAssociatedWithuserInbox(associated);
    }

    public boolean isSeparatePages() {
        return delegate.isSeparatePages();
    }

    public void setThrowPromptException(boolean yesOrNo) {
        delegate.setThrowPromptException(yesOrNo);
    }

    public void checkCancel() throws CMException {
        delegate.checkCancel();
    }

}
