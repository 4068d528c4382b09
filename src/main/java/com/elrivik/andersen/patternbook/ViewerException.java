/*
 * Serves as the abstract base for checked viewer errors. It pairs a ViewerExceptionCode with the
 * message and with a flag that tells whether the failure is temporary.
 */
package com.elrivik.andersen.patternbook;

abstract public class ViewerException extends Exception {

    private final ViewerExceptionCode _errorCode;
	private static final long serialVersionUID = 1L;
	/**
	 * The flag defaults to false and is public and mutable. Only the two constructors that take a
	 * boolean set it.
	 */
	public boolean temporary = false;
    public ViewerException(ViewerExceptionCode code, String message) {
        // The code is appended through the enum's toString. For example, the message "Missing"
        // with NOT_FOUND becomes "Missing (Code NOT_FOUND)".
        super(message + " (Code " + code + ")");
        _errorCode = code;
    }

    public ViewerException(ViewerExceptionCode code, String message, Throwable cause) {
        super(message + " (Code " + code + ")", cause);
        _errorCode = code;
    }

    public ViewerException(ViewerExceptionCode code, String message, Throwable cause, boolean temporary) {
        super(message + " (Code " + code + ")", cause);
        _errorCode = code;
        this.temporary = temporary;
    }

    public ViewerException(ViewerExceptionCode code, String message, boolean temporary) {
        super(message + " (Code " + code + ")");
        _errorCode = code;
        this.temporary = temporary;
    }

    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }

    public String getUserFacingErrorMessage() {
        // This always returns null here, so callers must handle null unless a subclass overrides
        // it.
        return null;
    }
}
