package com.norbevia.mobile.client.tasks;

/**
 * A useful base class for taskmasters.  
 * Provides generate implementations of methods used in situations 
 * like the mobile client where a limited number of IDs are used for tasks.
 */
public abstract class BaseTaskmaster implements ITaskmaster
{
    public BaseTaskmaster()
    {
    }
    /**
     * Builds one TaskMeta per set bit, with the id being that bit's value. Bits whose id
     * createTaskMeta rejects are dropped. For example, mask 0x6 gives ids 0x2 and 0x4.
     */
    public final TaskMeta[] taskMetasForMask(int _mask)
    {
        int size = 0, 
            mask = _mask;
        
        // Knock off the upper bit.  We're lazy here and if anyone
        // actually wants to generate that value because they'd made 
        // a good case for each task to have a "real" unique ID, we'll
        // tackle that then.
        if (mask < 0)
        {
            mask ^= 0x80000000;
        }
        for (int m = mask; m != 0; m >>= 1)
        {
            size += m & 0x1;
        }    
        TaskMeta[] t = new TaskMeta[size];
        
        // For each flag, create a task
        int shift = 0;
        int actual = 0; // actual may be less than size if there are more 
                        // bits set than IDs returned.
        for (int m = mask; m > 0; m >>= 1)
        {
            if ((m & 0x1) > 0)
            {
                TaskMeta tm = createTaskMeta(0x1 << shift);
                if (tm != null)
                {
                    t[actual++] = tm;
                }
            }
            
            shift++;
        }
        if (actual > 0)
        {
            TaskMeta[] result = new TaskMeta[actual];
            System.arraycopy(t, 0, result, 0, actual);
            return result;
        }
        // Returns the shared ITaskmaster.EMPTY array when no bit produced a task.
        return EMPTY;
    }
}
