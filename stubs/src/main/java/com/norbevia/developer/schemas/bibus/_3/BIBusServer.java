// Stand-in seam with no SDK counterpart: the one point where the port-type stubs of this package hand their calls to the BI-server stand-in.
package com.norbevia.developer.schemas.bibus._3;

import java.net.URL;
import java.rmi.RemoteException;

/**
 * Answers the calls made on the stubs that the *_ServiceLocator classes hand out. A backend
 * registers itself once with {@link #register(BIBusServer)}; every stub call then reaches
 * {@link #invoke} as the service name ("contentManagerService", "reportService",
 * "indexSearchService"), the method name of the port type, its arguments in declared order
 * (null where the caller passed null) and the biBusHeader set on the stub, or null.
 */
public interface BIBusServer {

    Reply invoke(URL endpoint, String service, String method, Object[] args, BiBusHeader requestHeader) throws RemoteException;

    static void register(BIBusServer server) {
        Registry.server = server;
    }

    static BIBusServer registered() {
        return Registry.server;
    }

    /**
     * What a call gives back: the return value (null for void methods, boxed for primitives), the
     * response biBusHeader and the response attachments. With a fault, the stub keeps the header
     * and attachments and then throws the fault, as a SOAP fault reply carries a header too.
     */
    final class Reply {
        private final Object result;
        private final BiBusHeader header;
        private final Object[] attachments;
        private final RemoteException fault;

        public Reply(Object result, BiBusHeader header, Object[] attachments) {
            this(result, header, attachments, null);
        }

        public Reply(RemoteException fault, BiBusHeader header) {
            this(null, header, null, fault);
        }

        private Reply(Object result, BiBusHeader header, Object[] attachments, RemoteException fault) {
            this.result = result;
            this.header = header;
            this.attachments = attachments;
            this.fault = fault;
        }

        public Object getResult() {
            return result;
        }

        public BiBusHeader getHeader() {
            return header;
        }

        public Object[] getAttachments() {
            return attachments;
        }

        public RemoteException getFault() {
            return fault;
        }
    }

    final class Registry {
        private static volatile BIBusServer server;

        private Registry() {
        }
    }
}
