package utils;

/**
 * A mutable holder, so that a method can hand a value back through its parameter.
 */
public class __<T> {
    private T _value;

    public __(T pValue) {
        _value = pValue;
    }

    public T g() {
        return _value;
    }

    public void s(T pValue) {
        _value = pValue;
    }
}
