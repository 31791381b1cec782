/**
 * Holds shared static runtime values and fail, which throws a RuntimeException carrying the
 * message. The static initializer builds the contexts and puts the same undefinedValue object
 * under keys 201 to 224 of stringScope, and SlotTable.getObject also rewrites that object's
 * fields.
 */
public final class Globals
{
    public static Decoder globalObject = null;
    public static Function globalFunction = null;
    public static Context nullScope = null;
    public static Context globalScope = null;
    public static Context stringScope = null;
    public static Ref undefinedValue = new Ref();
    public static boolean initialized = false;
    static 
    {
        nullScope = new Context(1, 1, 0, 0);
        globalScope = new Context();
        stringScope = new Context(2, 24, 201, 0);
        nullScope.put(0, new Context());
        for (int i = 0; i < 24; i++)
        {
            undefinedValue.set(4, i + 201, null);
            stringScope.put(i + 201, undefinedValue);
        }

        initialized = false;
    }

    public static void fail(String message)
    {
        throw new RuntimeException(message);
    }

}
