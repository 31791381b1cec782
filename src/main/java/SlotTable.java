public final class SlotTable
{

    public int capacity;
    public int[] types;
    public int[] extras;
    public Object[] objects;

    public SlotTable(int initialCapacity)
    {
        capacity = 0;
        types = null;
        extras = null;
        objects = null;
        ensureCapacity(initialCapacity);
    }

    public final int getType(int i)
    {
        return types[i];
    }

    public final int getExtra(int i)
    {
        return extras[i];
    }

    /**
     * A nonzero type means the value is stored inline in type and extra, and is returned through
     * the shared Ref. Any error gives null.
     */
    public final Object getObject(int i)
    {
         try
        {
            if (types[i] == 0)
                return objects[i];
            Ref h1;
            (h1 = Globals.undefinedValue).offsetX = types[i];
            h1.offsetY = extras[i];
            return h1;
        } catch (Exception exception)
        {
            return null;
        }
    }

    public final void setSlot(int j, int i, int j1)
    {
        types[j] = i;
        extras[j] = j1;
    }

    public final void setSlotWithObject(int j, int i, int i1, Object obj)
    {
        types[j] = i;
        extras[j] = i1;
        objects[j] = obj;
    }

    /**
     * For a Ref, only type and extra are copied, and the objects entry keeps its old reference.
     */
    public final void setObject(int i, Object obj)
    {
        if (obj instanceof Ref)
        {
            types[i] = ((Ref)obj).offsetX;
            extras[i] = ((Ref)obj).offsetY;
            return;
        } else
        {
            types[i] = 0;
            extras[i] = 0;
            objects[i] = obj;
            return;
        }
    }

    public final void ensureCapacity(int i)
    {
        // A smaller request only lowers capacity; the arrays keep their size.
        if (i < capacity)
        {
            capacity = i;
            return;
        }
        int j;
        int[] ai;
        int[] ai1;
        Object aobj[];
        j = capacity;
        ai = types;
        ai1 = extras;
        aobj = objects;
        types = new int[i];
        extras = new int[i];
        objects = new Object[i];
        // Clearing the new arrays is followed by copying the old contents in, so existing slots
        // survive growth.
        for (int k = 0; k < i; k++)
        {
            types[k] = 0;
            extras[k] = 0;
            objects[k] = null;
        }

        if (ai != null)
        {
            System.arraycopy(ai, 0, types, 0, j);
            System.arraycopy(ai1, 0, extras, 0, j);
            System.arraycopy(aobj, 0, objects, 0, j);
        }
        capacity = i;
        return;
    }

    public final void copySlots(int i, int j, int k)
    {
        if (k <= 0 || i == j)
        {
            return;
        } else
        {
            // System.arraycopy handles overlapping ranges, so slots can shift in either direction.
            System.arraycopy(types, i, types, j, k);
            System.arraycopy(extras, i, extras, j, k);
            System.arraycopy(objects, i, objects, j, k);
            return;
        }
    }

}
