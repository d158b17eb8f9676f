/*
 * Holds one allowance record as public fields: area, start and end dates, day count, abroad flag,
 * total amount, and the linked company and expense.
 */
package com.draterio.triptracker.cloud;

import com.draterio.apputils.CloudResource;

import java.util.Date;

public class CloudAllowance extends CloudResource {
	public String area;
	public String allowanceAllowed;
	public Date startDate;
	public Date endDate;
	public String days;
	public String abroad;
	public double totalAllowanceAmount;
	public String companyId;
	public String expenseId;
	public String expenseStatus;
}
