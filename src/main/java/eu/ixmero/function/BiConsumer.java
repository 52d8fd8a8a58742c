package eu.ixmero.function;

/**
 * Two param consumer, used for functional programming
 *
 * @param <T> first argument
 * @param <U> second argument
 */
public interface BiConsumer<T, U> {


    /**
     * Method accepting two parameters and with no returned value
     * @param t first input param
     * @param u second input param
     */
    void accept(final T t, final U u);
}
