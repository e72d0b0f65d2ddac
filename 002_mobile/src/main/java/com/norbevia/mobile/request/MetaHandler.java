package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;

/**
 * Delegates a response to the first of several handlers that can handle it.
 */
public class MetaHandler implements IRecoverableResponseHandler {
	
	private static final Class CLASS = MetaHandler.class;
	/**
	 * Order matters, because the first handler that accepts a response wins.
	 */
	private final IRecoverableResponseHandler[] handlers;
	private IRecoverableResponseHandler active;
	
	/**
	 * Builds a meta handler from the given sub-handlers.
	 * @param handlers the array containing all the handlers in the order they should be evaluated.
	 */
	public MetaHandler(IRecoverableResponseHandler[] handlers) {
		this.handlers = handlers;
	}
	
    public boolean canHandle(IServerResponse response) throws CMException {
		for (int i=0; i<handlers.length; ++i) {
			if (handlers[i].canHandle(response)) {
				// canHandle must be called before handle, since handle delegates to the handler
				// chosen here. This makes the meta handler stateful across a canHandle and handle
				// pair.
				active = handlers[i];
				VM.log(CLASS, 0, "Active response handler: "+active.getClass());
				return true;
			}
		}
		
		return false;
	}
	
	public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException {
		VM.log(CLASS, 0, "Handling resonse with "+active.getClass());
		// If no sub-handler accepted the response, active is null, or it still holds a handler
		// from an earlier response.
		return active.handle(originalRequest, request, response, taskMonitor);
	}
	
}
