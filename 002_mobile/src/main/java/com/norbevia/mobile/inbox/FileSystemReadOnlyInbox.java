/*
 * Implements every IInboxSource method with a fixed result: lookups give null, false or 0, the
 * sync method is "N", and refresh and setListener do nothing. No state is kept.
 */
package com.norbevia.mobile.inbox;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.Render;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VMRender;

public class FileSystemReadOnlyInbox implements IInboxSource
{

	/**
	 * This single-argument overload is not declared in IInboxSource.
	 */
	public VMRender getRender(int renderID) {
		return null;
	}

	@Override
	public int[] listRenders() {
		// Returns null rather than an empty array, so callers must check for null before looping.
		return null;
	}

	@Override
	public VMRender getRender(int renderID, ITaskMonitor taskMonitor) {
		return null;
	}

	@Override
	public VMRender getRender(int renderID, int pageIndex, ITaskMonitor taskMonitor) {
		return null;
	}

	@Override
	public boolean checkIfRenderExists(int renderID, int pageIndex) {
		return false;
	}

	@Override
	public Render getMetadata(int renderID) {
		return null;
	}

	/**
	 * Refresh neither throws nor changes anything, so later lookups give the same results.
	 */
	@Override
	public void refresh(ITaskMonitor waitDialogUI) throws CMException {

	}

	@Override
	public void setListener(Listener listener) {

	}

	@Override
	public String getSyncMethod() {
		// Returns the same sync method code as DemoInbox.
		return "N";
	}

	@Override
	public boolean enforceLeases() {

		return false;
	}

	@Override
	public int getRequestedRenderStatus(int renderID) {

		return 0;
	}

	@Override
	public void clearRequestedRenderStatus() {

	}

}
