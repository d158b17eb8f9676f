package com.draterio.apputils;

import java.util.Date;

/**
 * This class represents cloud error data structures.
 */
public class CloudError {
	/*
	 * Do not change the access scope of these variables. GSON uses reflection to read the fields.
	 */

	private String source;
	/**
	 * Filled by Gson from the server reply, so each getter may return null.
	 */
	private Date invocationTime;
	private String invocationUser;
	private String status;
	private String message;

	/**
	 * Private and empty because instances are built by Gson through reflection, not by callers.
	 */
	private CloudError() {

	}

	/**
	 * Returns the error source. The source is a Server component that raised the error
	 * 
	 * @return error source
	 */
	public String getErrorSource() {
		return source;
	}

	/**
	 * Returns the error text
	 * 
	 * @return The error text
	 */
	public String getErrorText() {
		return message;
	}

	/**
	 * Returns the user ID who triggered the error
	 * 
	 * @return user ID who triggered the error
	 */
	public String getInvocationUser() {
		return invocationUser;
	}

	/**
	 * Returns the time and date when the error occurred
	 * 
	 * @return The time and date when the error occurred
	 */
	public Date getInvocationTime() {
		return invocationTime;
	}

	/**
	 * The status of the cloud error
	 * 
	 * @return the cloud error status
	 */
	public String getStatus() {
		return status;
	}
}
