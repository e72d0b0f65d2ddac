/*
 * Keeps the commands shown on a display in step with the current selection. On each selection the
 * registry turns the selected object into a state mask. If the mask changed, the commands for it
 * are compared with those now shown: new ones are added to the display, missing ones are removed,
 * and the default command is reset as the display's select listener.
 */
package com.norbevia.mobile.client.tasks;

import com.norbevia.mobile.common.ISelectListener;
import com.norbevia.mobile.common.ISelectSource;

public class CommandManager implements ISelectListener
{
	public CommandManager(CommandRegistry cf)
	{
		this.cf = cf;
	}

	public final void setCurrentState(int state)
	{
		last = state;
	}
	
	public final int getCurrentState()
	{
		return last;
	}

	public final CommandRegistry getCommandRegistry()
	{
		return cf;
	}

	/**
	 * Commands are compared by identity, so a command present in both sets stays on the display
	 * untouched. Additions are applied before removals.
	 */
	private final void updateCommands(Object disp, int state)
	{
		// An unchanged state returns before anything is updated, including the default command.
		if (getCurrentState() == state)
		{
			return;
		}
		BaseCommand[] rc = cf.getCommands(state);
		BaseCommand[] removals = new BaseCommand[commands.length];
		BaseCommand[] additions = new BaseCommand[rc.length];
		boolean addit = true;

		int additionsSize = 0;
		for (int i = 0; i < rc.length; i++)
		{
			for (int j = 0; j < commands.length; j++)
			{
				if (commands[j] == rc[i])
				{
					addit = false;
					break;
				}
			}
			if (addit)
			{
				additions[additionsSize++] = rc[i];
			}
			addit = true;
		}

		boolean keepit = false;
		int removalsSize = 0;
		for (int i = 0; i < commands.length; i++)
		{
			for (int j = 0; j < rc.length; j++)
			{
				if (commands[i] == rc[j])
				{
					keepit = true;
					break;
				}
			}
			if (!keepit)
			{
				removals[removalsSize++] = commands[i];
			}
			keepit = false;
		}

		addCommands(disp, additions, additionsSize);
		removeCommands(disp, removals, removalsSize);
		BaseCommand def = cf.getDefaultCommand(selected);
		if (def != null)
		{
			setDefaultCommand(disp, def);
		}
		else
		{
			setDefaultCommand(disp, null);
		}

		commands = rc;
	}

	public void addCommands(Object disp, BaseCommand[] rc, int size)
	{
		for (int i = 0; i < size; i++)
		{
			if (rc[i] != null)
			{
				rc[i].addToUI(disp);
			}
		}
	}

	public void removeCommands(Object disp, BaseCommand[] rc, int size)
	{
		for (int i = 0; i < size; i++)
		{
			if (rc[i] != null)
			{
				rc[i].removeFromUI(disp);
			}
		}
	}
	public final BaseCommand[] getActiveCommands()
	{
		return commands;
	}

	/**
	 * Displays that are not select sources are left alone. A command that is not a select listener
	 * leaves the current listener in place.
	 */
	public void setDefaultCommand(Object disp, BaseCommand c)
	{
		if (!(disp instanceof ISelectSource))
		{
			return;
		}
		ISelectSource disp2 = (ISelectSource)disp;

		// null => default action for none command
		if (c == null)
		{
			disp2.setSelectListener(ISelectListener.EMPTY);
			return;
		}

		// if it is a select listener, just register
		if (c instanceof ISelectListener)
		{
			disp2.setSelectListener((ISelectListener) c);
		}
	}

	public void selected(Object disp, Object o)
	{
		// The state is recorded only after updateCommands, which compares against the previous
		// state.
		this.selected = o;
		int current = cf.getState(selected);
		updateCommands(disp, current);
		setCurrentState(current);
	}

	private BaseCommand[] commands = new BaseCommand[0];
	private final CommandRegistry cf;
	/**
	 * The initial MIN_VALUE makes the first selection update the commands, unless its state equals
	 * that value.
	 */
	private int last = Integer.MIN_VALUE;
	private Object selected;
}
