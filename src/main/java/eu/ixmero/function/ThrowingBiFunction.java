package eu.ixmero.function;

/**
 * Two param function, used for functional programming
 *
 * @param <T> first argument
 * @param <U> second argument
 * @param <R> result
 */
public interface ThrowingBiFunction<T, U, R> {

    /**
     * Takes two parameters and returns one result
     * @param t input param
     * @param u second param
     * @return result
     * @throws Exception exception
     */
    R apply(final T t, final U u) throws Exception;
}
