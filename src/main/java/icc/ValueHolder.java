/*
 * Generic mutable box, so a callee can hand back a value of any type.
 */
package icc;

public final class ValueHolder<T>
{
    private T value;
    
    public ValueHolder(final T value) {
        super();
        this.value = value;
    }
    
    public T getValue() {
        return this.value;
    }
    
    public void setValue(final T value) {
        this.value = value;
    }
}
