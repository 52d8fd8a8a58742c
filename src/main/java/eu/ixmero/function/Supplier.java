package eu.ixmero.function;

/**
 * Supplier of one value
 *
 * @param <T> result
 */
public interface Supplier<T> {
    /**
     * Gets result.
     *
     * @return result
     */
    T get();
}
