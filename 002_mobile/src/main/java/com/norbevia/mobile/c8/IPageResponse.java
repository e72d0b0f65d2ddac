/*
 * Exposes the content of one page of a paged run response as a readable stream.
 */
package com.norbevia.mobile.c8;

import java.io.InputStream;

public interface IPageResponse {
   public InputStream getContent();
}
