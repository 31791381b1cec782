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
            localValue = obj;
        } else
        {
            host.stack.setObject(index, obj);
        }
    }

}
