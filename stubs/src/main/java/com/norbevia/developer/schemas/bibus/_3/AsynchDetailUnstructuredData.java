// Stand-in for the BI bus SDK bean AsynchDetailUnstructuredData: the free-form data detail of an asynchronous reply.
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailUnstructuredData extends AsynchDetail {
    private XmlEncodedXML data;

    public AsynchDetailUnstructuredData() { }

    public XmlEncodedXML getData() { return data; }
    public void setData(XmlEncodedXML data) { this.data = data; }
}
