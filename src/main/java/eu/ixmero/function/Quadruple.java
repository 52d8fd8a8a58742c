package eu.ixmero.function;

/**
 * Type parameterised over four types
 *
 * @param <T> first type
 * @param <U> second type
 * @param <V> third type
 * @param <W> fourth type
 */
public interface Quadruple<T, U, V, W> {
}
