/*
 * Platform target for "IOS" that keeps every DefaultTarget rule unchanged.
 */
package com.norbevia.mobile.server.handler.filter;

public class IOSTarget extends DefaultTarget {
}
