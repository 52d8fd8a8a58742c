package eu.ixmero.function;

/**
 * Three param function, used for functional programming
 *
 * @param <T> first argument
 * @param <U> second argument
 * @param <V> third argument
 * @param <R> result
 */
public interface TriFunction<T, U, V, R> {

    /**
     * Takes three parameters and returns one result
     * @param t first input param
     * @param u second input param
     * @param v third input param
     * @return result
     */
    R apply(T t, U u, V v);
}
