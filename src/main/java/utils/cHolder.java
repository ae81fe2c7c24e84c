package utils;

/**
 * A mutable holder, so that a method can hand a value back through its parameter.
 */
public class cHolder<T> {
    private T _value;

    public cHolder(T pValue) {
        _value = pValue;
    }

    public T get() {
        return _value;
    }

    public void set(T pValue) {
        _value = pValue;
    }
}
