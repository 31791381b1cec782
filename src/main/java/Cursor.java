/**
 * A call frame over the runner's shared slot table; every slot index given here is relative to
 * offset.
 */
public final class Cursor
{

    public Runner runner;
    public Function source;
    public int pc;
    public int offset;
    int calleeSlot;
    public int argCount;
    boolean pushedByCall;
    boolean resetTop;

    public Cursor(Runner runner)
    {
        this.runner = runner;
    }

    public final void moveSlots(int i, int j, int k)
    {
        runner.writeStack(offset + i, offset + j, k);
    }

    public final void clearSlots(int i, int j)
    {
        // Both ends are inclusive.
        for(int k = offset + i; k <= offset + j; k++)
        {
            runner.stack.setSlot(k, 0, 0);
            runner.stack.objects[k] = null;
        }

    }

    /**
     * The frame grows to at least i slots, then slots from i up to the top are cleared.
     */
    public final void resetFrom(int i)
    {
        if(size() < i)
        {
            setSize(i);
        }
        clearSlots(i, size() - 1);
    }

    private int size()
    {
        return runner.top - offset;
    }

    public final void setSize(int i)
    {
        runner.top = offset + i;
    }

    public final void closeSlots(int i)
    {
        runner.closeUpvalues(offset + i);
    }

    /**
     * openUpvalues is kept sorted by index; the search runs downward from the top and stops early,
     * and a new slot is inserted at its sorted place so there is one Slot per index.
     */
    public final Slot getSlot(int i)
    {
        int j = offset + i;
        int k = runner.openUpvalues.size();
        while(--k >= 0)
        {
            Slot slot;
            if((slot = (Slot)runner.openUpvalues.elementAt(k)).index == j)
            {
                return slot;
            }
            if(slot.index < j)
            {
                break;
            }
        }

        Slot slot1;
        (slot1 = new Slot()).host = runner;
        slot1.index = j;
        runner.openUpvalues.insertElementAt(slot1, k + 1);
        return slot1;
    }

    public final void enter()
    {
        if(source != null)
        {
            pc = 0;

            // For a vararg function, offset moves past the arguments and the fixed parameters are
            // copied up to the new offset. The extra arguments stay below it, where setupArgs reads
            // them.
            if (source.definition.isVararg)
            {
                offset += argCount;
                setSize(source.definition.frameSize);
                int i = Math.min(argCount, source.definition.paramCount);
                moveSlots(-argCount, 0, i);
            } else
            {
                setSize(source.definition.frameSize);
            }
        }
    }

    public final void resetSize()
    {
        if(source != null)
        {
            setSize(source.definition.frameSize);
        }
        return;
    }

    /**
     * This copies up to j extra arguments, beyond paramCount, into slots starting at i. When j is
     * -1 all of them are taken and the frame is sized to fit; missing ones are cleared.
     */
    public final void setupArgs(int i, int j)
    {
        int k = source.definition.paramCount;
        int l;
        if((l = argCount - k) < 0)
        {
            l = 0;
        }
        if(j == -1)
        {
            j = l;
            setSize(i + j);
        }
        if(l > j)
        {
            l = j;
        }
        moveSlots(-argCount + k, i, l);
        if((k = j - l) > 0)
        {
            clearSlots(i + l, i + j - 1);
        }
    }

}
