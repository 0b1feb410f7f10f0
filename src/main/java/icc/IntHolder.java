/*
 * Mutable int box, so a callee can return a number through a parameter.
 */
package icc;

public final class IntHolder
{
    private int value;
    
    public IntHolder(final int value) {
        super();
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    public void setValue(final int value) {
        this.value = value;
    }
}
