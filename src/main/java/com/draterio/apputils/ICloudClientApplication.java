package com.draterio.apputils;

/**
 * These values identify the client in cloud requests; the app ID should be unique per installation
 * and stable across runs.
 */
public interface ICloudClientApplication {
	/**
	 * Returns the name of this application. This name shall always be unique for all client applications.
	 */
	String getAppName();
	
	/**
	 * Returns the version of this application. The version is a number in the format
	 * major.minor.revision. For example: 1.0.0. This version would typically be returned
	 * from an Android applications manifest file.
	 */
	String getAppVersion();
	
	/** 
	 * Returns a unique identifying an application. The application id is needed to identify 
	 * the source of messages. The preferred way is to let GUID be used. In case an application
	 * would like to use a company generated id, needed id formats should be discussed with
	 * Cloud. 
	 */
	String getAppID();
	
	/**
	 * Returns the Android OS version where this application instance (this running thread) is running.
	 */
	String getOsVersion();
	
	/** 
	 * Returns the language code used for communication requests
	 */ 
	String getCommsLanguageCode();
}
