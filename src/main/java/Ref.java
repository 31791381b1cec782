/**
 * Passing a Ref to Context.put or putSparse stores these offsets with a null object.
 */
public final class Ref {
    public int offsetX;
    public int offsetY;

    public final void set(int v_offsetX, int v_offsetY, Object o) {
    	this.offsetX = v_offsetX;
    	this.offsetY = v_offsetY;
    }
}
