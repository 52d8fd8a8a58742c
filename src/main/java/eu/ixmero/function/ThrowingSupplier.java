package eu.ixmero.function;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Supplier of one value
 *
 * @param <T> result
 */
public interface ThrowingSupplier<T> {
    /**
     * Gets result.
     *
     * @return result
     */
    T get() throws UnsupportedFlavorException, IOException, InterruptedException;
}
