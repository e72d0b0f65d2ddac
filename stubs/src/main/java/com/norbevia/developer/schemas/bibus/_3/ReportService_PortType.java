// Stand-in for the BI bus SDK port type ReportService_PortType: the calls of the report service.
package com.norbevia.developer.schemas.bibus._3;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ReportService_PortType extends Remote {
    XmlEncodedXML _private(String arg0, XmlEncodedXML arg1) throws RemoteException;

    AuthoredReport add(SearchPathSingleObject arg0, AuthoredReport arg1, AddOptions arg2) throws RemoteException;

    DrillPath addDrillPath(SearchPathSingleObject arg0, DrillPath arg1, AddOptions arg2) throws RemoteException;

    AsynchReply back(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    void cancel(AsynchRequest arg0) throws RemoteException;

    AsynchReply collectParameterValues(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply collectParameterValuesSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply convertDrillThroughContext(XmlEncodedXML arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply currentPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply deliver(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply drill(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply editAnalysis(SearchPathSingleObject arg0, String arg1, ParameterValue[] arg2, Option[] arg3) throws RemoteException;

    AsynchReply editAnalysisSpecification(ReportServiceAnalysisSpecification arg0, String arg1, ParameterValue[] arg2, Option[] arg3) throws RemoteException;

    AsynchReply editQuery(SearchPathSingleObject arg0, String arg1, ParameterValue[] arg2, Option[] arg3) throws RemoteException;

    AsynchReply editQuerySpecification(ReportServiceQuerySpecification arg0, String arg1, ParameterValue[] arg2, Option[] arg3) throws RemoteException;

    AsynchReply email(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply findDrillThroughPaths(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply firstPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply forward(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply generatePrompts(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply getContext(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    MapFeatureInfo[] getMapFeatureInfo(Option[] arg0) throws RemoteException;

    MapInfo[] getMapInfo() throws RemoteException;

    byte[] getMapPreview(String arg0) throws RemoteException;

    AsynchReply getObjectContext(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply getOutput(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply getParameters(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply getParametersSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply getPromptValues(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply lastPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply lineage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply nextPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply previousPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply print(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply query(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply queryDrillPath(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    void release(AsynchRequest arg0) throws RemoteException;

    AsynchReply render(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply run(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply runSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply save(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply saveAs(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    void testDataSourceConnection(String arg0, XmlEncodedXML arg1) throws RemoteException;

    AuthoredReport update(AuthoredReport arg0, UpdateOptions arg1) throws RemoteException;

    DrillPath updateDrillPath(DrillPath arg0, UpdateOptions arg1) throws RemoteException;

    AsynchReply validate(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply validateSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;

    AsynchReply wait(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException;
}
