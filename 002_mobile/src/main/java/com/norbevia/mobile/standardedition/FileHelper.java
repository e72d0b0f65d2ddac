package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

public class FileHelper
{
	/**
	 * Copy from one directory to another directory. If from is a file, then it
	 * is copied directly to the given dir. If from is a directory, then it is
	 * copied, along with subdirs, to the given dir.
	 * 
	 * @param from
	 *            file path to copy from
	 * @param to
	 *            directory path to copy to
	 * @throws CMException
	 */
	public static void copyFiles(String from, String to, PrintStream out)
			throws CMException
	{
		File fromDir = new File(from);
		File toDir = new File(to);

		// create dir if it doesn't exist
		if (!toDir.exists())
		{
			if (!toDir.mkdir())
				throw new CMException(1000, "failed to create directory: "
						+ to);
		}

		// if from is a file, just copy it
		if (fromDir.isFile())
			copyFileToDir(from, to, out);

		// else loop through files in directory
		else if (fromDir.isDirectory())
		{
			// get list of files
			String[] fromChildren = fromDir.list();
			if (fromChildren == null || fromChildren.length == 0)
				return;

			// copy each file or sub-directory
			for (int i = 0; i < fromChildren.length; i++)
			{
				File fromChild = new File(from + '/' + fromChildren[i]);
				// if file, just copy it
				if (fromChild.isFile())
					copyFileToDir(fromChild.getPath(), to, out);
				// else if directory, then call recursively to copy contents of
				// dir
				else if (fromChild.isDirectory())
					copyFiles(fromChild.getPath(), to + '/'
							+ fromChild.getName(), out);
			}
		}
	}

	/**
	 * Copy from file into a directory.
	 * 
	 * @param from
	 *            path to file to copy
	 * @param to
	 *            path to directory to copy file into.
	 * @param out
	 *            prints paths that were copied if this PrintStream is not
	 *            null.
	 * @throws CMException
	 */
	public static void copyFileToDir(String from, String to, PrintStream out)
			throws CMException
	{
		File fromFile = new File(from);
		copyFileToFile(from, to + '/' + fromFile.getName(), out);
	}

	/**
	 * Copy from file to a file, replacing the target if it exists.
	 * 
	 * @param from
	 *            path to file to copy
	 * @param to
	 *            path to file to copy to.
	 * @param out
	 *            prints paths that were copied if this PrintStream is not
	 *            null.
	 * @throws CMException
	 */
	public static void copyFileToFile(String from, String to, PrintStream out)
			throws CMException
	{
		File fromFile = new File(from);
		File toFile = new File(to);

		FileInputStream fromStream = null;
		FileOutputStream toStream = null;

		if (out != null)
			out.println("- " + toFile.getPath());

		try
		{
			if (toFile.exists())
				toFile.delete();

			toFile.createNewFile();

			fromStream = new FileInputStream(fromFile);
			toStream = new FileOutputStream(toFile);

			byte[] chunk = new byte[4096];
			int bytesRead;
			while ((bytesRead = fromStream.read(chunk)) != -1)
				toStream.write(chunk, 0, bytesRead);
		}
		catch (IOException ex)
		{
			throw new CMException(1000, "failed to copy '" + from
					+ "' to directory '" + to + "'", ex);
		}
		finally
		{
			try
			{
				if (fromStream != null)
					fromStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				if (toStream != null)
					toStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes files in a hierarchy recursively.
	 * 
	 * @param f
	 *            path to file to delete
	 * @throws CMException
	 */
	public static void deleteFiles(String f) throws CMException
	{
		File file = new File(f);
		// if a file, just delete it
		if (file.isFile())
		{
			if (!file.delete())
				throw new CMException(1000, "failed to delete file: " + f);
		}

		// if a dir, recursively call for each file in the directory
		else if (file.isDirectory())
		{
			String[] children = file.list();
			if (children != null)
			{
				for (int i = 0; i < children.length; i++)
					deleteFiles(f + '/' + children[i]);
			}

			// delete the directory itself
			if (!file.delete())
				throw new CMException(1000, "failed to delete directory: " + f);
		}
	}

	/**
	 * Lists the file heirarchy under from, returns list of file paths.
	 * 
	 * @param from
	 *            path file/directory path to list
	 * @return list of files under given path
	 * @throws CMException
	 */
	public static String[] listFiles(String from) throws CMException
	{
		Vector list = new Vector();
		list = listFiles(from, list);
		return (String[]) list.toArray(new String[0]);
	}

	/**
	 * Creates a directory.
	 * 
	 * @param dirPath
	 *            path to new directory to create
	 * @throws CMException
	 */
	public static void makeDir(String dirPath) throws CMException
	{
		File dir = new File(dirPath);
		if (!dir.exists())
		{
			boolean created = false;
			try
			{
				created = dir.mkdirs();
			}
			catch (SecurityException ex)
			{
				created = false;
			}
			if (!created)
				throw new CMException(1000, "failed to create directory: "
						+ dirPath);
		}
	}

	/**
	 * Replaces the contents of a file by deleting it first then copying a byte
	 * array into it.
	 * 
	 * @param file
	 *            to replace contents of
	 * @param b
	 *            copy this into file
	 * @throws IOException
	 */
	public static void replaceContent(File file, byte b[]) throws IOException
	{
		file.delete();

		OutputStream fout = null;
		try
		{
			fout = new FileOutputStream(file);
			fout.write(b);
		}
		finally
		{
			if (fout != null)
			{
				fout.flush();
				fout.close();
			}
		}
	}

	/**
	 * Slurps the full contents of a file into a byte array.
	 * 
	 * @param file
	 *            to read
	 * @return byte array containing file contents
	 * @throws IOException
	 */
	public static byte[] slurp(File file) throws IOException
	{
		if (file.length() <= 0 || file.length() > 10000000)
		{
			throw new IllegalArgumentException("bad file size for: "
					+ file.getPath());
		}

		byte b[] = new byte[(int) file.length()];

		InputStream fin = null;
		try
		{
			fin = new FileInputStream(file);
			int size = fin.read(b);
			if (size != file.length())
				throw new IOException("data not totally read");
		}
		finally
		{
			if (fin != null)
				fin.close();
		}

		return b;
	}

	/**
	 * Validates that a file exits in the local file system. Returns false if
	 * the path is bogus, or if the file doesn't exist.
	 * 
	 * @param filePath
	 * @return true if file exists
	 */
	public static boolean fileExists(String filePath)
	{
		File file = new File(filePath);
		return (file.isFile() && file.exists());
	}

	/**
	 * Validates that a directory exits in the local file system.
	 * 
	 * @param dirPath
	 *            path to directory to validate
	 * @return true if directory exists
	 */
	public static boolean dirExists(String dirPath)
	{
		File file = new File(dirPath);
		return (file.isDirectory() && file.exists());
	}

	/**
	 * Does the work to list a hierarchy.
	 * 
	 * @param from
	 *            path to hierarchy to list
	 * @param list
	 *            vector to add each file to.
	 * @return list of strings representing the file hierarchy.
	 * @throws CMException
	 */
	private static Vector listFiles(String from, Vector list)
			throws CMException
	{
		File fromFile = new File(from);
		// if a file, just add it to the list
		if (fromFile.isFile())
			list.addElement(fromFile.getPath());

		// if from is a directory, then visit each file within the directory
		else if (fromFile.isDirectory())
		{
			String[] fromChildren = fromFile.list();
			if (fromChildren == null || fromChildren.length == 0)
				return list;

			// list each file or sub-directory
			for (int i = 0; i < fromChildren.length; i++)
				list = listFiles(from + '/' + fromChildren[i], list);
		}

		return list;
	}
}
