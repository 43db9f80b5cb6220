/*
 * Declares a value holder for type V that adds no members to BaseHolder.
 */
package app.model;

public interface ValueHolder<V> extends BaseHolder<V> {
}
