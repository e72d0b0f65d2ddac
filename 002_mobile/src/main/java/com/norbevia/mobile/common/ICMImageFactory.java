/*
 * Declares ways to get images: from a stream, a blank size, a platform image object, a scene with
 * its server response, or a composite.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.request.IServerResponse;
import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.VMScene;

import java.io.IOException;
import java.io.InputStream;

public interface ICMImageFactory
{
	public IVMImage create(InputStream is) throws IOException;
	public IVMImage create(int cx, int cy) throws IOException;
	public IVMImage create(Object image) throws IOException;
	public IVMImage create(VMScene scene, MobileServiceProxy serviceProxy, IServerResponse  response) throws CMException;
	public CMCompositeImage create(int ss, int width, int height);
}
