/*
 * A callback with no arguments and no result, invoked through call.
 */
package eu.ixmero.generic;

public interface NoArgCallable {
    void call();
}
