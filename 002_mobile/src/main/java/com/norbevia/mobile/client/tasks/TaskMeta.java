package com.norbevia.mobile.client.tasks;

/**
 * Identifies a task for the UI: a single-bit id, the label shown on its command and an optional
 * icon. Two metas with the same id are equal, so a freshly created meta finds the command
 * registered under an earlier one.
 */
public class TaskMeta
{
	private final int id;
	private final String label;
	private final Object icon;

	public TaskMeta(int id, String label, Object icon)
	{
		this.id = id;
		this.label = label;
		this.icon = icon;
	}

	public int getId()
	{
		return id;
	}

	public String getLabel()
	{
		return label;
	}

	public Object getIcon()
	{
		return icon;
	}

	/**
	 * Only the id counts; metas with the same id but another label or icon are equal.
	 */
	public boolean equals(Object o)
	{
		return (o instanceof TaskMeta) && ((TaskMeta) o).id == id;
	}

	public int hashCode()
	{
		// Consistent with equals: the id alone.
		return id;
	}
}
