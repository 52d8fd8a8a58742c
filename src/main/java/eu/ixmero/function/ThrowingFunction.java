package eu.ixmero.function;

/**
 * One param function, used for functional programming
 *
 * @param <T> argument
 * @param <R> result
 */
public interface ThrowingFunction<T, R> {

    /**
     * Takes one parameter and returns one result
     * @param t input param
     * @return result
     * @throws Exception exception
     */
    R apply(final T t) throws Exception;
}
