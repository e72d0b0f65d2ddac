// Stand-in for the BI bus SDK bean AsynchDetailParameterValues: the parameter values detail of an asynchronous reply.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailParameterValues extends AsynchDetail {
    private ParameterValue[] parameters;

    public AsynchDetailParameterValues() { }

    public ParameterValue[] getParameters() { return parameters; }
    public void setParameters(ParameterValue[] parameters) { this.parameters = parameters; }
}
