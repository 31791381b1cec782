/**
 * Stores values in three parallel arrays indexed by slot: a value is either a plain object, marked
 * by type 0, or a type and extra pair held only in the int arrays. getObject returns the object
 * for type 0. Otherwise it writes the pair into the single shared Globals.undefinedValue and
 * returns that, so the result changes on the next such call; an out-of-range index gives null.
 * setObject unpacks a Ref into the pair and stores any other value with type 0. ensureCapacity
 * with a smaller value only lowers capacity and keeps the arrays; otherwise it allocates new
 * zeroed arrays and copies the first old-capacity entries. copySlots moves count entries of all
 * three arrays with System.arraycopy, which handles overlapping ranges, and does nothing for a
 * count of zero or less or an unchanged position.
 */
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

    public final int getType(int index)
    {
        return types[index];
    }

    public final int getExtra(int index)
    {
        return extras[index];
    }

    public final Object getObject(int index)
    {
        try
        {
            if (types[index] == 0)
                return objects[index];
            Ref ref = Globals.undefinedValue;
            ref.type = types[index];
            ref.extra = extras[index];
            return ref;
        } catch (Exception exception)
        {
            return null;
        }
    }

    public final void setSlot(int index, int type, int extra)
    {
        types[index] = type;
        extras[index] = extra;
    }

    public final void setSlotWithObject(int index, int type, int extra, Object obj)
    {
        types[index] = type;
        extras[index] = extra;
        objects[index] = obj;
    }

    public final void setObject(int index, Object obj)
    {
        if (obj instanceof Ref)
        {
            types[index] = ((Ref)obj).type;
            extras[index] = ((Ref)obj).extra;
        } else
        {
            types[index] = 0;
            extras[index] = 0;
            objects[index] = obj;
        }
    }

    public final void ensureCapacity(int newCapacity)
    {
        if (newCapacity < capacity)
        {
            capacity = newCapacity;
            return;
        }
        int oldCapacity = capacity;
        int[] oldTypes = types;
        int[] oldExtras = extras;
        Object[] oldObjects = objects;
        types = new int[newCapacity];
        extras = new int[newCapacity];
        objects = new Object[newCapacity];
        for (int k = 0; k < newCapacity; k++)
        {
            types[k] = 0;
            extras[k] = 0;
            objects[k] = null;
        }

        if (oldTypes != null)
        {
            System.arraycopy(oldTypes, 0, types, 0, oldCapacity);
            System.arraycopy(oldExtras, 0, extras, 0, oldCapacity);
            System.arraycopy(oldObjects, 0, objects, 0, oldCapacity);
        }
        capacity = newCapacity;
    }

    public final void copySlots(int from, int to, int count)
    {
        if (count <= 0 || from == to)
        {
            return;
        } else
        {
            System.arraycopy(types, from, types, to, count);
            System.arraycopy(extras, from, extras, to, count);
            System.arraycopy(objects, from, objects, to, count);
        }
    }

}
