package eu.ixmero.function;

/**
 * One param consumer, used for functional programming
 *
 * @param <T> argument
 */
public interface Consumer<T> {


    /**
     * Method accepting one parameter and with no returned value
     * @param t input param
     */
    void accept(final T t);
}
