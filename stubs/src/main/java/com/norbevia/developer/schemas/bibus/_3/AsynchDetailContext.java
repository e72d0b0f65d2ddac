// Stand-in for the BI bus SDK bean AsynchDetailContext: the context detail of an asynchronous reply.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailContext extends AsynchDetail {
    private XmlEncodedXML context;

    public AsynchDetailContext() { }

    public XmlEncodedXML getContext() { return context; }
    public void setContext(XmlEncodedXML context) { this.context = context; }
}
