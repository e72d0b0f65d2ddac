/*
 * Keeps a last-in-first-out stack of SceneManager objects, one for each render, with the top one
 * active. pushRender creates a manager from the given parts, pushes it and clears the client's
 * new-renders alert. peek and popRender return null when the stack is empty, and push and pop are
 * synchronized on this object. dispose removes only the top manager and disposes its render.
 */
package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.client.IClientApplication;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.vm.IVMCache;
import com.norbevia.mobile.vm.VMOptions;
import com.norbevia.mobile.vm.VMRender;

import java.util.Stack;

public class SceneManagerStack
{
	private Stack stack;

	public SceneManagerStack()
	{
		this.stack = new Stack();
	}

	public synchronized SceneManager pushRender(VMOptions options, VMRender render, IResourceManager resourceManager, IClientApplication clientApplication, IVMCache cache, MobileServiceProxy mobileServiceProxy)
	{
		SceneManager newSceneManager = new SceneManager(options, render, resourceManager, clientApplication, cache, mobileServiceProxy);
		this.stack.push(newSceneManager);
		clientApplication.untriggerNewRendersAlert();
		return newSceneManager;
	}

	public synchronized SceneManager popRender()
	{
		if (this.stack.empty())
			return null;
		return (SceneManager) this.stack.pop();
	}

	public synchronized SceneManager peek()
	{
		if (!this.stack.empty())
		{
			return (SceneManager) this.stack.peek();
		}
		return null;
	}

	public synchronized void push(SceneManager manager)
	{
		this.stack.push(manager);
	}

	public void dispose()
	{
		// Managers below the top stay on the stack, and the removed manager's scenes are not
		// disposed here; only its render is.
		SceneManager manager = popRender();
		if (manager== null){
			return;
		}
		VMRender render = manager.getRender();
		if (render != null)
		{
			render.dispose();
			render = null;
		}
	}
}
