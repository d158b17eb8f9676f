package com.draterio.apputils;

/**
 * {@link AppVersionException} indicates that the requested version of the application was specified in an incorrect format.
 */
public class AppVersionException extends CloudException {
	/**
	 * Fixed so serialized instances stay compatible as the class changes.
	 */
	private static final long serialVersionUID = -2743690900388629737L;

	public AppVersionException() {
		super();
	}

	public AppVersionException(String detailMessage) {
		super(detailMessage);
	}

	public AppVersionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AppVersionException(Throwable throwable) {
		super(throwable);
	}
}
