// Stand-in for the BI bus SDK port type ContentManagerService_PortType: the calls of the Content Manager service.
package com.norbevia.developer.schemas.bibus._3;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ContentManagerService_PortType extends Remote {
    void activate(SearchPathSingleObject arg0) throws RemoteException;

    void activateURI(String arg0) throws RemoteException;

    BaseClass[] add(SearchPathSingleObject arg0, BaseClass[] arg1, AddOptions arg2) throws RemoteException;

    BaseClass[] addAnnotations(SearchPathSingleObject arg0, BaseClass[] arg1, AddOptions arg2) throws RemoteException;

    void cancel(AsynchRequest arg0) throws RemoteException;

    BaseClass[] copy(BaseClass[] arg0, SearchPathSingleObject arg1, CopyOptions arg2) throws RemoteException;

    void copyAccount(SearchPathSingleObject arg0, SearchPathSingleObject arg1, Option[] arg2) throws RemoteException;

    BaseClass[] copyRename(BaseClass[] arg0, SearchPathSingleObject arg1, String[] arg2, CopyOptions arg3) throws RemoteException;

    int delete(BaseClass[] arg0, DeleteOptions arg1) throws RemoteException;

    void deleteAccount(SearchPathSingleObject arg0, Option[] arg1) throws RemoteException;

    String determineRouting(SearchPathSingleObject[] arg0) throws RemoteException;

    void elect() throws RemoteException;

    String getActiveContentManager() throws RemoteException;

    Option[] getDeploymentOptions(String arg0, Option[] arg1) throws RemoteException;

    boolean[] havePassportsExpired(String[] arg0) throws RemoteException;

    String[] listArchives() throws RemoteException;

    void logoff() throws RemoteException;

    void logon(XmlEncodedXML arg0, SearchPathSingleObject[] arg1) throws RemoteException;

    BaseClass[] move(BaseClass[] arg0, SearchPathSingleObject arg1, MoveOptions arg2) throws RemoteException;

    BaseClass[] moveRename(BaseClass[] arg0, SearchPathSingleObject arg1, String[] arg2, MoveOptions arg3) throws RemoteException;

    void ping(PingOptions arg0) throws RemoteException;

    BaseClass[] query(SearchPathMultipleObject arg0, PropEnum[] arg1, Sort[] arg2, QueryOptions arg3) throws RemoteException;

    QueryCountResult[] queryCount(SearchPathMultipleObject arg0, PropEnum arg1, QueryCountOptions arg2) throws RemoteException;

    QueryReply[] queryMultiple(QueryRequest[] arg0) throws RemoteException;

    QueryMultipleResult queryMultipleCache(QueryRequest[] arg0, QueryMultipleOptions arg1) throws RemoteException;

    void release(AsynchRequest arg0) throws RemoteException;

    AsynchReply run(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply runSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    void selectRoles(SearchPathSingleObject[] arg0) throws RemoteException;

    BaseClass[] update(BaseClass[] arg0, UpdateOptions arg1) throws RemoteException;

    AsynchReply wait(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;
}
