package app.res.ids.promise;

/**
 * Holds a value that a listener sets and its caller reads afterwards.
 */
public class ValueHolder<T> {
    public T value;
}
