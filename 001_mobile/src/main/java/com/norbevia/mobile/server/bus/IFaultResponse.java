/*
 * Read-only view of a fault: its code, text, and authentication-fault flag.
 */
package com.norbevia.mobile.server.bus;

public interface IFaultResponse {

  public abstract boolean isAuthenticationFault();

  public abstract String getFaultString();

abstract public String getFaultCode();

}
