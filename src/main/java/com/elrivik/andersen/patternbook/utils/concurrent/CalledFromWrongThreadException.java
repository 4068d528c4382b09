/*
 * Unchecked exception built only from a message, so methods may throw it without declaring it.
 */
package com.elrivik.andersen.patternbook.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {
    private static final long serialVersionUID = -2198043386254966905L;

    public CalledFromWrongThreadException(String message) {
        super(message);
    }
}
