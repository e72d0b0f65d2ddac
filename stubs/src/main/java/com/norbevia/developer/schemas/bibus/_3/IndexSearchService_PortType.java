// Stand-in for the BI bus SDK port type IndexSearchService_PortType: the calls of the index search service.
package com.norbevia.developer.schemas.bibus._3;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IndexSearchService_PortType extends Remote {
    void release(AsynchRequest arg0) throws RemoteException;

    AsynchReply runSpecification(IndexSearchServiceSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply wait(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;
}
