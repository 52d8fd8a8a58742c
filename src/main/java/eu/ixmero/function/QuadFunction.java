package eu.ixmero.function;

/**
 * Four param function, used for functional programming
 *
 * @param <T> first argument
 * @param <U> second argument
 * @param <V> third argument
 * @param <W> forth argument
 * @param <R> result
 */
public interface QuadFunction<T, U, V, W, R> {

    /**
     * Takes four parameters and returns one result
     * @param t first input param
     * @param u second input param
     * @param v third input param
     * @param w forth input param
     * @return result
     */
    R apply(T t, U u, V v, W w);
}
