/*
 * Wraps an Axis client stub and forwards each overridden call to it, timing the call with a perf
 * logger when debug-level perf logging is enabled for the wrapper's context. The constructor reads
 * the enabled flags once from the PerfLoggerFactory singleton and builds the logger. Each method
 * then does one of two things: it forwards directly, or it builds a short argument description,
 * starts a timer through startTimer, forwards, and stops the timer in a finally block. Because the
 * flags are fixed at construction, logger settings changed later do not affect an existing
 * wrapper.
 */
package com.norbevia.mobile.c8.perflog;

import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;

import org.apache.axis.message.SOAPHeaderElement;

/**
 * Abstract, and extends Stub itself so it can stand where a stub is expected; the level names
 * fatal, info and debug used below come from PerfLoggerConstants.
 */
public abstract class TimedStub extends org.apache.axis.client.Stub implements PerfLoggerConstants {

 /**
  * Enabled flags per level, cached once in the constructor for the given contextId; the methods in
  * this class consult only debugEnabled.
  */
 protected boolean fatalEnabled;
 protected boolean infoEnabled;
 protected boolean debugEnabled;
 
 /**
  * Created in the constructor and shared by every timed call; each timer started through
  * startTimer is stopped on this same logger.
  */
 protected PerfLogger perfLogger;
 
 /**
  * The delegate that does the real work; every method below forwards to it with the same
  * arguments, on both the timed and the untimed path.
  */
 private org.apache.axis.client.Stub stub;

 public TimedStub(org.apache.axis.client.Stub stub, String contextId) {
  this.stub = stub;
  
  // Each lookup goes to the factory singleton with the same contextId, so a context with debug off
  // yields a wrapper whose calls only ever take the untimed branch.
  fatalEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(fatal, contextId);
  infoEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(info, contextId);
  debugEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(debug, contextId);
  
  // The logger is made with stub.getClass(), the wrapped stub's class, not this wrapper's class.
  this.perfLogger = PerfLoggerFactory.getInstance().makeLogger(contextId, stub.getClass());
 }

 /**
  * Starts a timer on this stub's perf logger.
  */
 protected PerfTimer startTimer(PerfLogger.Level level, String spacePrefix, String methodName, String descriptionBase)
 {
   // Passes this wrapper's perfLogger to PerfLoggerUtil; the returned timer must later be handed
   // to perfLogger.stopTimer, which each caller here does in a finally block.
   return PerfLoggerUtil.startTimer(perfLogger, level, spacePrefix, methodName, descriptionBase);
 }
 
 public org.apache.axis.client.Call _createCall() throws javax.xml.rpc.ServiceException {
  // When debug is off the call forwards without building a description or a timer, so the string
  // concatenation is paid for only when the result would be logged.
  if (debugEnabled) {
   String descriptionBase = "";
   // No-argument calls pass an empty description; the eight-space spacePrefix is the same for
   // every method in this class.
   PerfTimer timer = startTimer(debug, "        ", "_createCall", descriptionBase);
   try {
    // The delegate's result is computed before the finally block runs, so the timer spans the
    // whole delegated call and is stopped even when _createCall throws ServiceException.
    return stub._createCall();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub._createCall();
  }
 }

 public org.apache.axis.client.Call _getCall() {
  if (debugEnabled) {
   String descriptionBase = "";
   PerfTimer timer = startTimer(debug, "        ", "_getCall", descriptionBase);
   try {
    return stub._getCall();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub._getCall();
  }
 }

 public java.lang.Object _getProperty(String name) {
  if (debugEnabled) {
   // Only the property name goes into the description; for name "endpoint" it reads "name:
   // endpoint".
   String descriptionBase = "name: " + name;
   PerfTimer timer = startTimer(debug, "        ", "_getProperty", descriptionBase);
   try {
    return stub._getProperty(name);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub._getProperty(name);
  }
 }

 public java.util.Iterator _getPropertyNames() {
  if (debugEnabled) {
   String descriptionBase = "";
   PerfTimer timer = startTimer(debug, "        ", "_getPropertyNames", descriptionBase);
   try {
    return stub._getPropertyNames();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub._getPropertyNames();
  }
 }

 public javax.xml.rpc.Service _getService() {
  if (debugEnabled) {
   String descriptionBase = "";
   PerfTimer timer = startTimer(debug, "        ", "_getService", descriptionBase);
   try {
    return stub._getService();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub._getService();
  }
 }

 public void _setProperty(String name, java.lang.Object value) {
  if (debugEnabled) {
   // Values are logged through string concatenation, except for the JAX-RPC password property,
   // whose value is masked. For name "user" and value "bob" the text is "arg0: user, arg1: bob";
   // for the password property the arg1 part reads "****". A null value prints as "null".
   String descriptionBase = "arg0: " + name + ", arg1: " + (javax.xml.rpc.Stub.PASSWORD_PROPERTY.equals(name) ? "****" : value);
   PerfTimer timer = startTimer(debug, "        ", "_setProperty", descriptionBase);
   try {
    stub._setProperty(name, value);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub._setProperty(name, value);
  }
 }

 public void addAttachment(java.lang.Object handler) {
  if (debugEnabled) {
   // The handler appears through its toString, or as "null" when null, as with every argument
   // concatenated into a description here.
   String descriptionBase = "handler: " + handler;
   PerfTimer timer = startTimer(debug, "        ", "addAttachment", descriptionBase);
   try {
    stub.addAttachment(handler);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub.addAttachment(handler);
  }
 }

 public void clearAttachments() {
  if (debugEnabled) {
   String descriptionBase = "";
   PerfTimer timer = startTimer(debug, "        ", "clearAttachments", descriptionBase);
   try {
    stub.clearAttachments();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub.clearAttachments();
  }
 }

 public void clearHeaders() {
  if (debugEnabled) {
   String descriptionBase = "";
   PerfTimer timer = startTimer(debug, "        ", "clearHeaders", descriptionBase);
   try {
    stub.clearHeaders();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub.clearHeaders();
  }
 }

 public void extractAttachments(org.apache.axis.client.Call arg0) {
  if (debugEnabled) {
   String descriptionBase = "arg0: " + arg0;
   PerfTimer timer = startTimer(debug, "        ", "extractAttachments", descriptionBase);
   try {
    stub.extractAttachments(arg0);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub.extractAttachments(arg0);
  }
 }

 public Object[] getAttachments() {
  if (debugEnabled) {
   String descriptionBase = "";
   PerfTimer timer = startTimer(debug, "        ", "getAttachments", descriptionBase);
   try {
    return stub.getAttachments();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub.getAttachments();
  }
 }

 public SOAPHeaderElement getHeader(String namespace, String partName) {
  if (debugEnabled) {
   // The two strings are labelled arg0 and arg1 rather than by their parameter names;
   // getResponseHeader below uses the same form.
   String descriptionBase = "arg0: " + namespace + ", arg1: " + partName;
   PerfTimer timer = startTimer(debug, "        ", "getHeader", descriptionBase);
   try {
    return stub.getHeader(namespace, partName);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub.getHeader(namespace, partName);
  }
 }

 public SOAPHeaderElement[] getHeaders() {
  if (debugEnabled) {
   String descriptionBase = "";
   PerfTimer timer = startTimer(debug, "        ", "getHeaders", descriptionBase);
   try {
    return stub.getHeaders();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub.getHeaders();
  }
 }

 public java.lang.String getPassword() {
  if (debugEnabled) {
   String descriptionBase = "";
   PerfTimer timer = startTimer(debug, "        ", "getPassword", descriptionBase);
   try {
    // Only the call is timed; the returned password is not placed in any description.
    return stub.getPassword();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub.getPassword();
  }
 }

 public javax.xml.namespace.QName getPortName() {
  if (debugEnabled) {
   String descriptionBase = "";
   PerfTimer timer = startTimer(debug, "        ", "getPortName", descriptionBase);
   try {
    return stub.getPortName();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub.getPortName();
  }
 }

 public SOAPHeaderElement getResponseHeader(String namespace, String partName) {
  if (debugEnabled) {
   String descriptionBase = "arg0: " + namespace + ", arg1: " + partName;
   PerfTimer timer = startTimer(debug, "        ", "getResponseHeader", descriptionBase);
   try {
    return stub.getResponseHeader(namespace, partName);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub.getResponseHeader(namespace, partName);
  }
 }

 public SOAPHeaderElement[] getResponseHeaders() {
  if (debugEnabled) {
   String descriptionBase = "";
   PerfTimer timer = startTimer(debug, "        ", "getResponseHeaders", descriptionBase);
   try {
    return stub.getResponseHeaders();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub.getResponseHeaders();
  }
 }

 public int getTimeout() {
  if (debugEnabled) {
   String descriptionBase = "";
   PerfTimer timer = startTimer(debug, "        ", "getTimeout", descriptionBase);
   try {
    // The int result is returned after finally stops the timer, just as for the methods returning
    // objects.
    return stub.getTimeout();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub.getTimeout();
  }
 }

 public java.lang.String getUsername() {
  if (debugEnabled) {
   String descriptionBase = "";
   PerfTimer timer = startTimer(debug, "        ", "getUsername", descriptionBase);
   try {
    return stub.getUsername();
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub.getUsername();
  }
 }

 public java.lang.Object removeProperty(String name) {
  if (debugEnabled) {
   String descriptionBase = "name: " + name;
   PerfTimer timer = startTimer(debug, "        ", "removeProperty", descriptionBase);
   try {
    return stub.removeProperty(name);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   return stub.removeProperty(name);
  }
 }

 public void setHeader(SOAPHeaderElement header) {
  if (debugEnabled) {
   String descriptionBase = "header: " + header;
   PerfTimer timer = startTimer(debug, "        ", "setHeader", descriptionBase);
   try {
    stub.setHeader(header);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub.setHeader(header);
  }
 }

 public void setHeader(String namespace, String partName, java.lang.Object headerValue) {
  if (debugEnabled) {
   // All three arguments appear in the description through toString, the header value included.
   String descriptionBase = "namespace: " + namespace + ", partName: " + partName + ", headerValue: " + headerValue;
   // This overload and the single-element setHeader both log under the method name "setHeader", so
   // their entries differ only in the description format.
   PerfTimer timer = startTimer(debug, "        ", "setHeader", descriptionBase);
   try {
    stub.setHeader(namespace, partName, headerValue);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub.setHeader(namespace, partName, headerValue);
  }
 }

 public void setMaintainSession(boolean session) {
  if (debugEnabled) {
   String descriptionBase = "session: " + session;
   PerfTimer timer = startTimer(debug, "        ", "setMaintainSession", descriptionBase);
   try {
    stub.setMaintainSession(session);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub.setMaintainSession(session);
  }
 }

 public void setPassword(java.lang.String password) {
  if (debugEnabled) {
   // the password itself is never written to the perf log
   String descriptionBase = "password: ****";
   PerfTimer timer = startTimer(debug, "        ", "setPassword", descriptionBase);
   try {
    stub.setPassword(password);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub.setPassword(password);
  }
 }

 public void setPortName(javax.xml.namespace.QName portName) {
  if (debugEnabled) {
   String descriptionBase = "portName: " + portName;
   PerfTimer timer = startTimer(debug, "        ", "setPortName", descriptionBase);
   try {
    stub.setPortName(portName);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub.setPortName(portName);
  }
 }

 public void setPortName(String portName) {
  if (debugEnabled) {
   String descriptionBase = "portName: " + portName;
   // Logs under the same method name as the QName overload, and the description is "portName: "
   // plus the value in both, so the two overloads produce entries of the same form.
   PerfTimer timer = startTimer(debug, "        ", "setPortName", descriptionBase);
   try {
    stub.setPortName(portName);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub.setPortName(portName);
  }
 }

 public void setTimeout(int timeout) {
  if (debugEnabled) {
   // The timeout is an int, so it always prints as a number, for example "timeout: 30000".
   String descriptionBase = "timeout: " + timeout;
   PerfTimer timer = startTimer(debug, "        ", "setTimeout", descriptionBase);
   try {
    stub.setTimeout(timeout);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub.setTimeout(timeout);
  }
 }

 public void setUsername(java.lang.String username) {
  if (debugEnabled) {
   String descriptionBase = "username: " + username;
   PerfTimer timer = startTimer(debug, "        ", "setUsername", descriptionBase);
   try {
    stub.setUsername(username);
   } finally {
    perfLogger.stopTimer(timer);
   }
  }
  else {
   stub.setUsername(username);
  }
 }
}
