package com.draterio.apputils;

/**
 * Package-private so only this package can reset the closing flag.
 */
interface ICloseableApplication {
	/**
	 * Set to true if we are awaiting closedown completion
	 * 
	 * @param closeASAP Are we closing or not?
	 */
	void setCloseASAP(boolean closeASAP);
}
