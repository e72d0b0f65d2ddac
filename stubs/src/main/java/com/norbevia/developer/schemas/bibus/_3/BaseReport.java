// Stand-in for the BI bus SDK bean BaseReport: the base of the report-like content store objects.
package com.norbevia.developer.schemas.bibus._3;

public class BaseReport extends BaseClass {
    private StringProp defaultDescription;
    private OptionArrayProp options;
    private StringProp routingServerGroup;

    public BaseReport() { }

    public StringProp getDefaultDescription() { return defaultDescription; }
    public void setDefaultDescription(StringProp defaultDescription) { this.defaultDescription = defaultDescription; }

    public OptionArrayProp getOptions() { return options; }
    public void setOptions(OptionArrayProp options) { this.options = options; }

    public StringProp getRoutingServerGroup() { return routingServerGroup; }
    public void setRoutingServerGroup(StringProp routingServerGroup) { this.routingServerGroup = routingServerGroup; }
}
