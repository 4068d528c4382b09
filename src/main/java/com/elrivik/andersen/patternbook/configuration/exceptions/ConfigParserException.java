package com.elrivik.andersen.patternbook.configuration.exceptions;

public class ConfigParserException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * <p>Constructor for ConfigParserException.</p>
     *
     * @param e a {@link java.lang.Throwable} object.
     */
    public ConfigParserException(Throwable e) {
        super(e);
    }

}
