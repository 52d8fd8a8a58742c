package eu.ixmero.function;

/**
 * One param consumer that may throw, used for functional programming
 *
 * @param <T> argument
 */
public interface ThrowingConsumer<T> {


    /**
     * Method accepting one parameter and with no returned value
     * @param t input param
     * @throws Exception exception
     */
    void accept(final T t) throws Exception;
}
