/**
 * Pairs a decoded definition with the Context it runs in and allocates one empty Slot per upvalue
 * the definition declares; toString puts "function " before the definition's text.
 */
public final class Function
{

    public Decoder definition;
    public Context scope;
    public Slot[] locals;

    public Function(Decoder decoder, Context context)
    {
        definition = decoder;
        scope = context;
        locals = new Slot[decoder.upvalueCount];
    }

    public final String toString()
    {
        return (new StringBuffer()).append("function ").append(definition.toString()).toString();
    }

}
