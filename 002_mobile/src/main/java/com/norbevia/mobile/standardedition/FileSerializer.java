package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.vm.ISerializer;
import com.norbevia.mobile.vm.IVMSerializable;
import com.norbevia.mobile.vm.VM;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSerializer implements ISerializer
{
	private static Class CLASS = FileSerializer.class;
	private static String SAVE_DIR_NAME = ".cognosmobile/";
	private String saveDir;
	public FileSerializer()
	{
		String userHome;
		try
		{
			userHome = System.getProperty("user.home");
			saveDir = CMPathHelper.ensureDir(userHome);
		}
		catch (Exception ex)
		{
			VM.log(CLASS, 3, "failed to read user.home: defaulting to root /");
			saveDir = "/";
		}

		saveDir += SAVE_DIR_NAME;
	}
	
	public void save(IVMSerializable object, String name) throws CMException
	{
		try
		{
			File file = new File(saveDir + name);
			SEPathHelper.ensureDirExists(saveDir);
			file.createNewFile();

			FileOutputStream outStream = new FileOutputStream(file);
			DataOutputStream out = new DataOutputStream(outStream);
			object.onSerializableSave(out);
			outStream.close();
		}
		catch (IOException ioe)
		{
			throw new CMException(2028, name, ioe);
		}
	}
	
	public void load(IVMSerializable object, String name) throws CMException
	{
		try
		{
			File file = new File(saveDir + name);
			FileInputStream inStream = new FileInputStream(file);
			
			DataInputStream in = new DataInputStream(inStream);
			object.onSerializableLoad(in);
			inStream.close();
		}
		catch (IOException ioe)
		{
			throw new CMException(2028, ioe);
		}
	}
	
}
