// Stand-in for the BI bus SDK bean AsynchRequest: the handle of an asynchronous conversation.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchRequest implements java.io.Serializable {
    private String name;
    private SearchPathSingleObject objectPath;
    private Option[] options;
    private ParameterValue[] parameters;
    private AsynchSpecification[] specification;
    private XmlEncodedXML stateData;

    public AsynchRequest() { }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public SearchPathSingleObject getObjectPath() { return objectPath; }
    public void setObjectPath(SearchPathSingleObject objectPath) { this.objectPath = objectPath; }

    public Option[] getOptions() { return options; }
    public void setOptions(Option[] options) { this.options = options; }

    public ParameterValue[] getParameters() { return parameters; }
    public void setParameters(ParameterValue[] parameters) { this.parameters = parameters; }

    public AsynchSpecification[] getSpecification() { return specification; }
    public void setSpecification(AsynchSpecification[] specification) { this.specification = specification; }

    public XmlEncodedXML getStateData() { return stateData; }
    public void setStateData(XmlEncodedXML stateData) { this.stateData = stateData; }
}
