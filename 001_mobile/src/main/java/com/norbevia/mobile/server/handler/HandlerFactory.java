/*
 * Declares the one factory method through which a ScheduledReportHandlerImpl is built from its
 * fifteen collaborators and inputs. Code that depends on this interface can be handed a different
 * implementation without changing the call site.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.c8.MemoPartComposite;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SyncStrategyFactory;
import com.norbevia.mobile.task.IThreadPool;

import java.util.List;

public interface HandlerFactory {

    ScheduledReportHandlerImpl createScheduledReportHandler(SCConfiguration configuration,
            IMobileDatabase database, IMultiPartStreamProvider streams,
            List<String> recipients, List<String> locales,
            IInputStreamFactory inputStreamFactory, IC8Configuration c8Configuration, IPersistenceStore tmpStore,
            ISCRequest request, String cmPath, IThreadPool threadPool, String burstValue, String execId,
            SyncStrategyFactory syncStrategyFactory, List<MemoPartComposite> memoParts) throws Exception;

}
