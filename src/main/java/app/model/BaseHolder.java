package app.model;

/**
 * The parent type of the holders of a value of type V. It declares no members.
 */
public interface BaseHolder<V> {
}
