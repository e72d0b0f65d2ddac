// Stand-in for the dispatcher SDK exception com.norbevia.pogo.bibus.SoapFaultException: a bus command answered with a SOAP fault.
package com.norbevia.pogo.bibus;

public class SoapFaultException extends CommandExecutionException
{
    private final String detail;

    /**
     * @param faultString the faultstring of the fault
     * @param detail the fault detail as XML, or null
     */
    public SoapFaultException(String faultString, String detail)
    {
        super(faultString);
        this.detail = detail;
    }

    public String getDetail()
    {
        return detail;
    }
}
