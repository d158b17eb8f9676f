package com.draterio.apputils;

public class CloudException extends Exception {
	private static final long serialVersionUID = 3286603210129787085L;

	private Throwable internalCause;

	public CloudException() {

	}

	public CloudException(String detailMessage) {
		super(detailMessage);
	}

	public CloudException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public CloudException(Throwable cause) {
		super(cause);
		// Only the cause-only constructor sets internalCause; the other constructors leave
		// getInternalCause returning null even when a cause is given.
		internalCause = cause;
	}

	/**
	 * Returns the checked exception that caused this exception to be thrown. May return null
	 * 
	 * @return The checked exception that caused the error
	 */
	public Throwable getInternalCause() {
		return internalCause;
	}
}
