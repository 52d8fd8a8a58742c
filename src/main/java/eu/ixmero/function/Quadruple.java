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

    /**
     * Method accepting four parameters and with no returned value
     * @param t first input param
     * @param u second input param
     * @param v third input param
     * @param w fourth input param
     * @throws Exception exception
     */
    void accept(final T t, final U u, final V v, final W w) throws Exception;
}
