/*
 * A single-use transaction against the provider reached through DbHelper, identified by a random
 * UUID that DbHelper adds to each URI. Calls must go begin, then any number of operations, then
 * commit or rollback. The started and finished flags enforce this order, and a finished
 * transaction cannot begin again. Every data operation first checks that the transaction is active
 * and then delegates to DbHelper.
 */
package com.draterio.apputils.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.UUID;

public final class Transaction
{
	private static final String COL_RESULT = "result";
	private static final String COL_MESSAGE = "exception";

	private static final String RESULT_OK = "ok";
	
	/**
	 * These fields are package-private so that DbHelper can read them directly to build URIs and
	 * issue calls.
	 */
	Context context;
	ContentResolver cr;
	String txId;

	/**
	 * The flags are volatile so that isStarted, isFinished and isActive see current values without
	 * taking the lock held by begin, commit and rollback.
	 */
	private volatile boolean started = false;
	private volatile boolean finished = false;

	/**
	 * This constructor is package-private; callers get instances from DbHelper.createTransaction.
	 */
	Transaction(Context context)
	{
		this.context = context;
		this.cr = context.getContentResolver();
		this.txId = UUID.randomUUID().toString();
	}
	
	/**
	 * started is set only after the provider reports "ok". If begin throws a TransactionException,
	 * the object stays unstarted, and begin can be called again.
	 */
	public synchronized void begin() throws TransactionException
	{
		if (started)
		{
			if (!finished)
			{
				throw new IllegalStateException("Transaction already in progress");
			}
			else
			{
				throw new IllegalStateException("Transaction has finished and cannot be reused");
			}
		}			
				
		checkResult(DbHelper.beginTransaction(this));
		
		started = true;
	}
	
	/**
	 * finished is set only after a successful commit. If commit throws, the transaction stays
	 * active, so rollback can still be called.
	 */
	public synchronized void commit() throws TransactionException 
	{
		if (!started)
		{
			throw new IllegalStateException("Transaction not started");
		}
		if (finished)
		{
			throw new IllegalStateException("Transaction has already finished");
		}
		
		checkResult(DbHelper.commitTransaction(this));
		
		finished = true;
	}

	/**
	 * Unlike commit, rollback marks the transaction finished whatever the provider answers.
	 */
	public synchronized void rollback() 
	{
		if (!started)
		{
			throw new IllegalStateException("Transaction not started");
		}
		if (finished)
		{
			throw new IllegalStateException("Transaction has already finished");
		}

		try
		{
			checkResult(DbHelper.rollbackTransaction(this));
		}
		catch (TransactionException e)
		{
			// We are not really interested to receive exception during
			// rollback, assume ok.
		}
		finished = true;
	}
	
	public boolean isStarted()
	{
		return started;
	}
	
	public boolean isFinished()
	{
		return finished;
	}
	
	public boolean isActive()
	{
		return started && !finished;
	}
	
	public long insert(String path, ContentValues values) throws SQLException
	{
		// Every data operation checks this first, so calls before begin or after commit or
		// rollback throw IllegalStateException without contacting the provider.
		checkActive();
		return DbHelper.insert(this, path, values);
	}
	
	public long update(String path, ContentValues values, String where, String[] whereArgs) throws SQLException
	{
		checkActive();
		return DbHelper.update(this, path, values, where, whereArgs);
	}
	
	public long delete(String path, String where, String[] whereArgs) throws SQLException
	{		
		checkActive();
		return DbHelper.delete(this, path, where, whereArgs);
	}
	
	public void execDDL(String ddl) throws SQLException
	{
		checkActive();
		DbHelper.execDDL(this, ddl);
	}
	
	public Cursor query(String path, String[] projection, String where, String[] whereArgs, String sortOrder) throws SQLException
	{
		checkActive();
		return DbHelper.query(this, path, projection, where, whereArgs, sortOrder);
	}
	
	public Cursor query(String path, String[] projection, String where, String[] whereArgs) throws SQLException
	{
		return query(path, projection, where, whereArgs, null);
	}
	
	public Cursor query(String path, String[] projection, String sortOrder) throws SQLException
	{
		return query(path, projection, null, null, sortOrder);
	}
	
	public Cursor query(String path, String[] projection) throws SQLException
	{
		return query(path, projection, null, null, null);
	}
	
	public Context getContext()
	{
		return context;
	}
	
	/**
	 * An empty cursor raises "Unknown error". A result other than "ok" raises the provider's
	 * message. In every case the cursor is closed here.
	 */
	private void checkResult(Cursor c) throws TransactionException
	{
		try
		{
			if (c.moveToFirst())
			{
				String result = c.getString(c.getColumnIndex(COL_RESULT));
				if (!RESULT_OK.equals(result))
				{
					throw new TransactionException(c.getString(c.getColumnIndex(COL_MESSAGE)));				
				}
			}
			else
			{
				throw new TransactionException("Unknown error");
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}
	
	private void checkActive()
	{
		if (!isActive())
		{
			throw new IllegalStateException("Transaction is not started or is already finished.");
		}
	}
}
