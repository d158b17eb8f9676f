package com.draterio.apputils;

/**
 * {@link AppConfigException} indicates that an application with the given name was found, but was not found to be correctly configured.
 */
public class AppConfigException extends CloudException {
	/**
	 * Fixed so serialized instances stay compatible as the class changes.
	 */
	private static final long serialVersionUID = 7081202963570368717L;

	public AppConfigException() {
		super();
	}

	public AppConfigException(String detailMessage) {
		super(detailMessage);
	}

	public AppConfigException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AppConfigException(Throwable throwable) {
		super(throwable);
	}
}
