/*
 * Base for a UI command tied to one TaskMeta, which subclasses add to and remove from a display
 * object.
 */
package com.norbevia.mobile.client.tasks;

public abstract class BaseCommand
{
	public static final BaseCommand[] EMPTY = new BaseCommand[0];

	public BaseCommand(TaskMeta tm)
	{
		task = tm;
	}

	public abstract void addToUI(Object disp);
	public abstract void removeFromUI(Object disp);

	public final TaskMeta getTask()
	{
		return task;
	}

	private final TaskMeta task;
}
