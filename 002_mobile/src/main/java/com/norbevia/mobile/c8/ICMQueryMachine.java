/*
 * A query interface that returns portal items for a content manager query or a source path.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;

import java.util.regex.Pattern;

public interface ICMQueryMachine
{
  public C8.PortalItem[] findFromCMQuery(String cmQuery) throws CMException;
  public C8.PortalItem[] findFromSourcePath(String sourcePath) throws CMException;
  public static final Pattern SOURCE_PATH_REGEX = Pattern.compile("\\[@name=['\"](.*?)['\"]]");
}
