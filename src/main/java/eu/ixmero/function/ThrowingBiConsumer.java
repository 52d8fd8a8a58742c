package eu.ixmero.function;

/**
 * Two param consumer that may throw, used for functional programming
 *
 * @param <T> first argument
 * @param <U> second argument
 */
public interface ThrowingBiConsumer<T, U> {


    /**
     * Method accepting two parameters and with no returned value
     * @param t first input param
     * @param u second input param
     * @throws Exception exception
     */
    void accept(final T t, final U u) throws Exception;
}
