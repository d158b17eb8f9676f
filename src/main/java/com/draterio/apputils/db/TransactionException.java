/*
 * SQLException thrown when the provider does not report "ok" for a transaction step.
 */
package com.draterio.apputils.db;

import android.database.SQLException;

public class TransactionException extends SQLException
{
	private static final long serialVersionUID = -3255708537862783205L;

	public TransactionException(String error)
	{
		super(error);
	}
}
