/*
 * Maps each registered command by its TaskMeta and resolves states to commands through the
 * taskmaster. A state becomes a task mask or a default task id, each id becomes a TaskMeta, and
 * that TaskMeta looks up the command.
 */
package com.norbevia.mobile.client.tasks;

import java.util.Hashtable;

/**
 * The command registry manages a mapping between commands and tasks.  It 
 * also acts as the engine for determining what commands should be available 
 * given a state.  
 */
public class CommandRegistry
{
    public CommandRegistry(ITaskmaster taskmaster)
    {
        this.taskmaster = taskmaster;
    }
    public void register(BaseCommand command)
    {
        // A second command with an equal TaskMeta replaces the first.
        commands.put(command.getTask(), command);
    }

    public void clear()
    {
        commands.clear();
        commandsForMaskCache.clear();
    }

    /**
     * A default of -1 means there is none and gives null; a task with no registered command also
     * gives null.
     */
    public BaseCommand getDefaultCommand(Object o)
    {
        int t = taskmaster.defaultTaskForState(o);
        if (t == -1)
        {
            return null;
        }
        TaskMeta task = taskmaster.createTaskMeta(t);
        return (BaseCommand) commands.get(task);
    }

    public int getState(Object o)
    {
        return taskmaster.tasksForState(o);
    }

    public BaseCommand[] getCommands(int mask)
    {
        Integer key = new Integer(mask);
        if (commandsForMaskCache.contains(key))
        {
            return (BaseCommand[]) commandsForMaskCache.get(key);
        }
        TaskMeta[] t = taskmaster.taskMetasForMask(mask);
        BaseCommand[] result = new BaseCommand[t.length];
        for (int i = 0; i < t.length; i++)
        {
            // Tasks with no registered command leave null entries, which CommandManager skips when
            // adding or removing.
            result[i] = (BaseCommand) commands.get(t[i]);
        }

        commandsForMaskCache.put(key, result);

        return result;
    }

    private final ITaskmaster taskmaster;
    private final Hashtable commands = new Hashtable();
    private final Hashtable commandsForMaskCache = new Hashtable();
}
