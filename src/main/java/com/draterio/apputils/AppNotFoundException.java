package com.draterio.apputils;

/**
 * {@link AppNotFoundException} indicates that a correct package name for the given account cannot be found.
 */
public class AppNotFoundException extends CloudException {
	/**
	 * Fixed so serialized instances stay compatible as the class changes.
	 */
	private static final long serialVersionUID = 6304161265131294456L;

	public AppNotFoundException() {
		super();
	}

	public AppNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public AppNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AppNotFoundException(Throwable throwable) {
		super(throwable);
	}
}
