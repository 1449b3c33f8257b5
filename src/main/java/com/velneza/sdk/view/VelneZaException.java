/*
 * A checked exception with a message, constructible only within this package.
 */
package com.velneza.sdk.view;

public class VelneZaException extends Exception {
    VelneZaException(String message) {
        super(message);
    }
}
