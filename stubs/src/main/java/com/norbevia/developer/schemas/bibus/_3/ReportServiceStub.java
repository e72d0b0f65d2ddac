// Stand-in for the BI bus SDK's Axis stub of the reportService: forwards every call to the registered BIBusServer.
package com.norbevia.developer.schemas.bibus._3;

import java.net.URL;
import java.rmi.RemoteException;

/**
 * The SDK's generated stub extends Axis's org.apache.axis.client.Stub and builds a SOAP call in
 * each method. This one extends BIBusServiceStub instead: each method passes its operation name
 * and arguments to the inherited invoke, then casts the result to the declared return type.
 */
public class ReportServiceStub extends BIBusServiceStub implements ReportService_PortType {

    public ReportServiceStub(URL endpoint) {
        super(endpoint, "reportService");
    }

    public XmlEncodedXML _private(String arg0, XmlEncodedXML arg1) throws RemoteException {
        return (XmlEncodedXML) invoke("_private", arg0, arg1);
    }

    public AuthoredReport add(SearchPathSingleObject arg0, AuthoredReport arg1, AddOptions arg2) throws RemoteException {
        return (AuthoredReport) invoke("add", arg0, arg1, arg2);
    }

    public DrillPath addDrillPath(SearchPathSingleObject arg0, DrillPath arg1, AddOptions arg2) throws RemoteException {
        return (DrillPath) invoke("addDrillPath", arg0, arg1, arg2);
    }

    public AsynchReply back(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("back", arg0, arg1, arg2);
    }

    public void cancel(AsynchRequest arg0) throws RemoteException {
        invoke("cancel", arg0);
    }

    public AsynchReply collectParameterValues(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("collectParameterValues", arg0, arg1, arg2);
    }

    public AsynchReply collectParameterValuesSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("collectParameterValuesSpecification", arg0, arg1, arg2);
    }

    public AsynchReply convertDrillThroughContext(XmlEncodedXML arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("convertDrillThroughContext", arg0, arg1, arg2);
    }

    public AsynchReply currentPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("currentPage", arg0, arg1, arg2);
    }

    public AsynchReply deliver(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("deliver", arg0, arg1, arg2);
    }

    public AsynchReply drill(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("drill", arg0, arg1, arg2);
    }

    public AsynchReply editAnalysis(SearchPathSingleObject arg0, String arg1, ParameterValue[] arg2, Option[] arg3) throws RemoteException {
        return (AsynchReply) invoke("editAnalysis", arg0, arg1, arg2, arg3);
    }

    public AsynchReply editAnalysisSpecification(ReportServiceAnalysisSpecification arg0, String arg1, ParameterValue[] arg2, Option[] arg3) throws RemoteException {
        return (AsynchReply) invoke("editAnalysisSpecification", arg0, arg1, arg2, arg3);
    }

    public AsynchReply editQuery(SearchPathSingleObject arg0, String arg1, ParameterValue[] arg2, Option[] arg3) throws RemoteException {
        return (AsynchReply) invoke("editQuery", arg0, arg1, arg2, arg3);
    }

    public AsynchReply editQuerySpecification(ReportServiceQuerySpecification arg0, String arg1, ParameterValue[] arg2, Option[] arg3) throws RemoteException {
        return (AsynchReply) invoke("editQuerySpecification", arg0, arg1, arg2, arg3);
    }

    public AsynchReply email(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("email", arg0, arg1, arg2);
    }

    public AsynchReply findDrillThroughPaths(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("findDrillThroughPaths", arg0, arg1, arg2);
    }

    public AsynchReply firstPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("firstPage", arg0, arg1, arg2);
    }

    public AsynchReply forward(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("forward", arg0, arg1, arg2);
    }

    public AsynchReply generatePrompts(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("generatePrompts", arg0, arg1, arg2);
    }

    public AsynchReply getContext(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("getContext", arg0, arg1, arg2);
    }

    public MapFeatureInfo[] getMapFeatureInfo(Option[] arg0) throws RemoteException {
        return (MapFeatureInfo[]) invoke("getMapFeatureInfo", (Object) arg0);
    }

    public MapInfo[] getMapInfo() throws RemoteException {
        return (MapInfo[]) invoke("getMapInfo");
    }

    public byte[] getMapPreview(String arg0) throws RemoteException {
        return (byte[]) invoke("getMapPreview", arg0);
    }

    public AsynchReply getObjectContext(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("getObjectContext", arg0, arg1, arg2);
    }

    public AsynchReply getOutput(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("getOutput", arg0, arg1, arg2);
    }

    public AsynchReply getParameters(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("getParameters", arg0, arg1, arg2);
    }

    public AsynchReply getParametersSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("getParametersSpecification", arg0, arg1, arg2);
    }

    public AsynchReply getPromptValues(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("getPromptValues", arg0, arg1, arg2);
    }

    public AsynchReply lastPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("lastPage", arg0, arg1, arg2);
    }

    public AsynchReply lineage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("lineage", arg0, arg1, arg2);
    }

    public AsynchReply nextPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("nextPage", arg0, arg1, arg2);
    }

    public AsynchReply previousPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("previousPage", arg0, arg1, arg2);
    }

    public AsynchReply print(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("print", arg0, arg1, arg2);
    }

    public AsynchReply query(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("query", arg0, arg1, arg2);
    }

    public AsynchReply queryDrillPath(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("queryDrillPath", arg0, arg1, arg2);
    }

    public void release(AsynchRequest arg0) throws RemoteException {
        invoke("release", arg0);
    }

    public AsynchReply render(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("render", arg0, arg1, arg2);
    }

    public AsynchReply run(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("run", arg0, arg1, arg2);
    }

    public AsynchReply runSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("runSpecification", arg0, arg1, arg2);
    }

    public AsynchReply save(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("save", arg0, arg1, arg2);
    }

    public AsynchReply saveAs(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("saveAs", arg0, arg1, arg2);
    }

    public void testDataSourceConnection(String arg0, XmlEncodedXML arg1) throws RemoteException {
        invoke("testDataSourceConnection", arg0, arg1);
    }

    public AuthoredReport update(AuthoredReport arg0, UpdateOptions arg1) throws RemoteException {
        return (AuthoredReport) invoke("update", arg0, arg1);
    }

    public DrillPath updateDrillPath(DrillPath arg0, UpdateOptions arg1) throws RemoteException {
        return (DrillPath) invoke("updateDrillPath", arg0, arg1);
    }

    public AsynchReply validate(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("validate", arg0, arg1, arg2);
    }

    public AsynchReply validateSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("validateSpecification", arg0, arg1, arg2);
    }

    public AsynchReply wait(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        return (AsynchReply) invoke("wait", arg0, arg1, arg2);
    }
}
