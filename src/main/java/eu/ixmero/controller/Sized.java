/*
 * Single-method contract for objects that report an element count.
 */
package eu.ixmero.controller;

public interface Sized {
	int size();
}
