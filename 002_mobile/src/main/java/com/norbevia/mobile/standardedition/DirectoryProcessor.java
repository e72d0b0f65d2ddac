package com.norbevia.mobile.standardedition;

import java.io.File;

abstract class DirectoryProcessor
{
	private final File	root;

	DirectoryProcessor(File root)
	{
		this.root = root;
	}

	public final File getRoot()
	{
		return root;
	}

	public final void processTree()
	{
		processFiles(getRoot());
	}

	protected abstract void processFile(File f);

	private final void processFiles(File d)
	{
		if (d.isDirectory())
		{
			File[] list = d.listFiles();
			// listFiles returns null when the directory cannot be read
			if (list == null)
				return;
			for (int i = 0; i < list.length; i++)
				processFiles(list[i]);
		}
		else
			processFile(d);
	}
}
