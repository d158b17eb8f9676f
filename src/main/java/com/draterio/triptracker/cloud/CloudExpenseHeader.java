/*
 * Holds an expense header as public fields: ids, employee, status, period, purpose, rule and total
 * amount, plus the action and confirm results. Unlike CloudAllowance, dates and stamps are kept as
 * strings here.
 */
package com.draterio.triptracker.cloud;

import com.draterio.apputils.CloudResource;

public class CloudExpenseHeader extends CloudResource {
	public String tempUuid;
	public String expenseId;
	public String companyId;
	public String empNo;
	public String expenseStatus;
	public String startDate;
	public String endDate;
	public String startStamp;
	public String endStamp;
	public String purpose;
	public String abroad;
	public String expenseRule;
	public String orgCode;
	public double totalDetailGrossAmount;
	public boolean canHandleMedia;
	
	public String actionResult;
	public String confirmResult;
	
	public String shortName;
	public String ifsappObjId;
}
