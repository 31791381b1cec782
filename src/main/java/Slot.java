public final class Slot
{

    public Runner host;
    public int index;
    public Object localValue;

    /**
     * A slot without a host holds its value itself; otherwise it reads and writes the host's table
     * at index.
     */
    public final Object get()
    {
        if (host == null)
        {
            return localValue;
        } else
        {
            return host.stack.getObject(index);
        }
    }

    public final void set(Object obj)
    {
        if (host == null)
        {
            // A Ref from SlotTable.getObject is the shared one, so a closed slot keeps a copy.
            if (obj instanceof Ref)
            {
                Ref ref = new Ref();
                ref.set(((Ref)obj).type, ((Ref)obj).extra, null);
                obj = ref;
            }
            localValue = obj;
        } else
        {
            host.stack.setObject(index, obj);
        }
    }

}
