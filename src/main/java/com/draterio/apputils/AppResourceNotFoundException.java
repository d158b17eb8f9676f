package com.draterio.apputils;

/**
 * {@link AppResourceNotFoundException} indicates that an asset which was expected to be found within the application conent providers was not found there.
 */
public class AppResourceNotFoundException extends CloudException {
	/**
	 * Fixed so serialized instances stay compatible as the class changes.
	 */
	private static final long serialVersionUID = 8203218743511196937L;

	public AppResourceNotFoundException() {
		super();
	}

	public AppResourceNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public AppResourceNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AppResourceNotFoundException(Throwable throwable) {
		super(throwable);
	}
}
