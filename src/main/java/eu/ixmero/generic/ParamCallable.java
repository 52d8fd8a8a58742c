/*
 * A callback that takes one value of type P and returns an R.
 */
package eu.ixmero.generic;

public interface ParamCallable<R, P> {
    R call(P p);
}
