// Stand-in for the BI bus SDK's Axis stub of the contentManagerService: forwards every call to the registered BIBusServer.
package com.norbevia.developer.schemas.bibus._3;

import java.net.URL;
import java.rmi.RemoteException;

public class ContentManagerServiceStub extends BIBusServiceStub implements ContentManagerService_PortType {

    /**
     * The endpoint is only handed to the registered BIBusServer with each call and no connection
     * is made to it, unlike a generated Axis stub, which posts every call as a SOAP message over
     * HTTP to that URL; with no server registered, every method here throws RemoteException before
     * anything is sent.
     */
    public ContentManagerServiceStub(URL endpoint) {
        super(endpoint, "contentManagerService");
    }

    public void activate(SearchPathSingleObject arg0) throws RemoteException {
        invoke("activate", arg0);
    }

    public void activateURI(String arg0) throws RemoteException {
        invoke("activateURI", arg0);
    }

    public BaseClass[] add(SearchPathSingleObject arg0, BaseClass[] arg1, AddOptions arg2) throws RemoteException {
        return (BaseClass[]) invoke("add", arg0, arg1, arg2);
    }

    public BaseClass[] addAnnotations(SearchPathSingleObject arg0, BaseClass[] arg1, AddOptions arg2) throws RemoteException {
        return (BaseClass[]) invoke("addAnnotations", arg0, arg1, arg2);
    }

    public void cancel(AsynchRequest arg0) throws RemoteException {
        invoke("cancel", arg0);
    }

    public BaseClass[] copy(BaseClass[] arg0, SearchPathSingleObject arg1, CopyOptions arg2) throws RemoteException {
        return (BaseClass[]) invoke("copy", arg0, arg1, arg2);
    }

    public void copyAccount(SearchPathSingleObject arg0, SearchPathSingleObject arg1, Option[] arg2) throws RemoteException {
        invoke("copyAccount", arg0, arg1, arg2);
    }

    public BaseClass[] copyRename(BaseClass[] arg0, SearchPathSingleObject arg1, String[] arg2, CopyOptions arg3) throws RemoteException {
        return (BaseClass[]) invoke("copyRename", arg0, arg1, arg2, arg3);
    }

    public int delete(BaseClass[] arg0, DeleteOptions arg1) throws RemoteException {
        return (Integer) invoke("delete", arg0, arg1);
    }

    public void deleteAccount(SearchPathSingleObject arg0, Option[] arg1) throws RemoteException {
        invoke("deleteAccount", arg0, arg1);
    }

    public String determineRouting(SearchPathSingleObject[] arg0) throws RemoteException {
        return (String) invoke("determineRouting", (Object) arg0);
    }

    public void elect() throws RemoteException {
        invoke("elect");
    }

    public String getActiveContentManager() throws RemoteException {
        return (String) invoke("getActiveContentManager");
    }

    public Option[] getDeploymentOptions(String arg0, Option[] arg1) throws RemoteException {
        return (Option[]) invoke("getDeploymentOptions", arg0, arg1);
    }

    public boolean[] havePassportsExpired(String[] arg0) throws RemoteException {
        return (boolean[]) invoke("havePassportsExpired", (Object) arg0);
    }

    public String[] listArchives() throws RemoteException {
        return (String[]) invoke("listArchives");
    }

    public void logoff() throws RemoteException {
        invoke("logoff");
    }

    public void logon(XmlEncodedXML arg0, SearchPathSingleObject[] arg1) throws RemoteException {
        invoke("logon", arg0, arg1);
    }

    public BaseClass[] move(BaseClass[] arg0, SearchPathSingleObject arg1, MoveOptions arg2) throws RemoteException {
        return (BaseClass[]) invoke("move", arg0, arg1, arg2);
    }

    public BaseClass[] moveRename(BaseClass[] arg0, SearchPathSingleObject arg1, String[] arg2, MoveOptions arg3) throws RemoteException {
        return (BaseClass[]) invoke("moveRename", arg0, arg1, arg2, arg3);
    }

    public void ping(PingOptions arg0) throws RemoteException {
        invoke("ping", arg0);
    }

    public BaseClass[] query(SearchPathMultipleObject arg0, PropEnum[] arg1, Sort[] arg2, QueryOptions arg3) throws RemoteException {
        return (BaseClass[]) invoke("query", arg0, arg1, arg2, arg3);
    }

    public QueryCountResult[] queryCount(SearchPathMultipleObject arg0, PropEnum arg1, QueryCountOptions arg2) throws RemoteException {
        return (QueryCountResult[]) invoke("queryCount", arg0, arg1, arg2);
    }

    public QueryReply[] queryMultiple(QueryRequest[] arg0) throws RemoteException {
        return (QueryReply[]) invoke("queryMultiple", (Object) arg0);
    }

    public QueryMultipleResult queryMultipleCache(QueryRequest[] arg0, QueryMultipleOptions arg1) throws RemoteException {
        return (QueryMultipleResult) invoke("queryMultipleCache", arg0, arg1);
    }

    public void release(AsynchRequest arg0) throws RemoteException {
        invoke("release", arg0);
    }

    public AsynchReply run(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("run", arg0, arg1, arg2);
    }

    public AsynchReply runSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("runSpecification", arg0, arg1, arg2);
    }

    public void selectRoles(SearchPathSingleObject[] arg0) throws RemoteException {
        invoke("selectRoles", (Object) arg0);
    }

    public BaseClass[] update(BaseClass[] arg0, UpdateOptions arg1) throws RemoteException {
        return (BaseClass[]) invoke("update", arg0, arg1);
    }

    public AsynchReply wait(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("wait", arg0, arg1, arg2);
    }
}
