/*
 * Seven result values, OK plus six failure kinds, with no fields or methods.
 */
package eu.ixmero.controller;

public enum ResultCode {
    OK,
    CONFIG_BROKEN,
    WRONG_MAPPING,
    UNREACHABLE,
    UNAUTHORIZED,
    UNKNOWN_ERROR,
    DIFFERENT_PLCS
}
