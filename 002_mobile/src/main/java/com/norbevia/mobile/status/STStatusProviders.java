package com.norbevia.mobile.status;

import com.norbevia.mobile.xml.XMLHelper;

import java.lang.ref.WeakReference;

/**
 * Process-wide registry of status providers, held weakly so registration does not keep a provider
 * alive.
 */
public class STStatusProviders
{
	private static Object lock = new Object();
	
	private static STStatusProviders instance = new STStatusProviders();
	
	/**
	 * Starts with 10 slots and grows by 5 when every slot holds a live entry.
	 */
	private Entry[] providers = new Entry[10];
	public static STStatusProviders getInstance() { return instance; }
	
	public void addProvider(String componentName, IStatusProvider status)
	{		
		if (componentName == null || status == null) return;
		// The Entry holds the provider weakly; once the provider is collected its slot is reused
		// or cleared.
		Entry e = new Entry(componentName, status);
		
		synchronized (lock)
		{
			for (int i = 0; i < providers.length; i++)
			{
				if (providers[i] == null)
				{
					providers[i] = e;
					return;
				}
				
				// A slot whose provider has been collected is reused before the array grows.
				if (providers[i].get() == null)
				{
					providers[i] = e;
					return;
				}
			}
			
			Entry[] temp = new Entry[providers.length + 5];
			System.arraycopy(providers, 0, temp, 0, providers.length);
			temp[providers.length] = e;
			providers = temp;
		}
	}
	
	public void removeProvider(IStatusProvider status)
	{
		if (status == null) return;
		
		synchronized (lock)
		{
			for (int i = 0; i < providers.length; i++)
			{
				if (providers[i] == null) continue;
				
				IStatusProvider provider = providers[i].get();
				// Also clears any collected slots found on the way; removal compares by identity.
				if (provider == null || provider == status) providers[i] = null;
			}
		}
	}
	
	/**
	 * Clears the slots whose providers have been collected. Live providers stay registered, since
	 * some register only once per process and the server disposes on every stop and reconfigure.
	 */
	public static void dispose()
	{
		synchronized (lock)
		{
			Entry[] providers = instance.providers;
			for (int i = 0; i < providers.length; i++)
			{
				if (providers[i] != null && providers[i].get() == null) providers[i] = null;
			}
		}
	}
	
	public String getStatus()
	{
		synchronized (lock)
		{
			StringBuffer sb = new StringBuffer();
			// Builds one component element per live provider; the component name is appended
			// without XML encoding.
			sb.append("<status>\n");
			
			for (int i = 0; i < providers.length; i++)
			{
				if (providers[i] == null) continue;
				
				Entry entry = providers[i];
				IStatusProvider provider = entry.get();
				if (provider == null) 
				{
					providers[i] = null;
					continue;
				}
				
				sb.append("<component name='");
				sb.append(entry.name);
				sb.append("'>\n");
				
				try
				{
					// A throwing provider yields an error element instead of failing the whole
					// report, and the component element is always closed.
					sb.append(provider.getStatus());
				}
				catch (Exception ex)
				{
					sb.append("<error>");
					sb.append(XMLHelper.encodeXml(ex.toString()));
					sb.append("</error>");
				}
				finally
				{
					sb.append("\n</component>\n");
				}
			}
						
			sb.append("\n</status>\n");
			return sb.toString();
		}
	}
	
	private static class Entry
	{
		public String name;
		private WeakReference provider;
		
		public Entry(String name, IStatusProvider provider)
		{
			this.name = name;
			this.provider = new WeakReference(provider);
		}
		
		public IStatusProvider get()
		{
			return (IStatusProvider) provider.get();
		}
	}
}
