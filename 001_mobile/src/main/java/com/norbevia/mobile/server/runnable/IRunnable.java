/*
 * Contract for report tasks: a render watcher can be attached, the task is run, and afterwards its
 * failure and render row can be read.
 */
package com.norbevia.mobile.server.runnable;

import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.server.core.RenderWatcher;

public interface IRunnable {

    public void setRenderWatcher(RenderWatcher rw);

    public void run();

    public Exception getException();

    public IRenderRow getRender();
}
