package com.draterio.apputils;

/**
 * Exception to indicate that an operation could not be performed, because the 
 * device is offline, ie. disconnected from the network.
 * 
 */
public final class OfflineException extends CloudException {
	private static final long serialVersionUID = 561619702238428179L;

	/**
	 * Package-private constructors, so only classes in this package create it; the default message
	 * is "Offline".
	 */
	OfflineException() {
		super("Offline");
	}

	OfflineException(String detailMessage) {
		super(detailMessage);
	}

	OfflineException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	OfflineException(Throwable throwable) {
		super(throwable);
	}
}
