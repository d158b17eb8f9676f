/*
 * Carries configuration flags as public fields; forceDefaultCompany and oneTripPerReport start
 * true, and the rest start false or zero until assigned.
 */
package com.draterio.triptracker.cloud;

import com.draterio.apputils.CloudResource;

public class CloudConfiguration extends CloudResource {
	public boolean forceDefaultCompany = true;
	public boolean oneTripPerReport = true;
	public boolean calculateAllowances;
	public boolean canHandleMedia;
	public int projectHandling;
}
