package com.draterio.apputils;

/**
 * The credentials sent to the server were not accepted or could not be found in the database. 
 * This exception is thrown for any 401 Unauthorized response.
 * 
 */
public class UnauthorizedException extends CloudException {
	private static final long serialVersionUID = -7113002820622985411L;

	/**
	 * Package-private, so only code in this package can raise the exception.
	 */
	UnauthorizedException() {
		super("Unauthorized");
	}
	
	UnauthorizedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	UnauthorizedException(Throwable throwable) {
		super(throwable);
	}
	
	UnauthorizedException(String detailMessage) {
		super(detailMessage);
	}

}
