/**
 * An inline value: a SlotTable type and its extra. Passing a Ref to Context.put or putSparse
 * stores these two with a null object.
 */
public final class Ref {
    public int type;
    public int extra;

    public final void set(int v_type, int v_extra, Object o) {
    	this.type = v_type;
    	this.extra = v_extra;
    }
}
