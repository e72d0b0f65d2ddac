// Stand-in for the BI bus SDK's Axis stub of the indexSearchService: forwards every call to the registered BIBusServer.
package com.norbevia.developer.schemas.bibus._3;

import java.net.URL;
import java.rmi.RemoteException;

public class IndexSearchServiceStub extends BIBusServiceStub implements IndexSearchService_PortType {

    public IndexSearchServiceStub(URL endpoint) {
        super(endpoint, "indexSearchService");
    }

    public void release(AsynchRequest arg0) throws RemoteException {
        invoke("release", arg0);
    }

    public AsynchReply runSpecification(IndexSearchServiceSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("runSpecification", arg0, arg1, arg2);
    }

    public AsynchReply wait(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("wait", arg0, arg1, arg2);
    }
}
