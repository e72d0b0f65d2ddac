/*
 * A content manager command whose execute and response hooks do nothing; its only behaviour is to
 * pass a prepared request envelope to the superclass through setRequest.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import org.dom4j.Element;

public class C8TrustedCredentialCommand extends C8ContentManagerCommand {

  @Override
  protected void executeImpl(Element bodyElement) throws CMException {
  }

  @Override
  protected void handleResponseImpl(Element bodyElement) throws CMException {
  }

  public void setRequest(BIBusEnvelope envelope) {
    super.setRequestEvelope(envelope);
  }
}
