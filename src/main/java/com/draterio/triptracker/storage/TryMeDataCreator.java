/*
 * Replaces the stored trips and reference data with sample data read from JSON asset files. It
 * parses all six asset files with Gson before opening a transaction. Any read or parse error shows
 * a toast and returns false without touching the database. It then deletes trips and each
 * reference table, saves the parsed entities, adds home allowance areas and commits, all in one
 * transaction. An SQLException rolls the transaction back and returns false.
 */
package com.draterio.triptracker.storage;

import android.content.Context;
import android.database.SQLException;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.draterio.apputils.GsonParser;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.R;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Helper class to create sandbox data to try the application.
 *
 */
public final class TryMeDataCreator {
	@SuppressWarnings("unused")
	private static final String TAG = TryMeDataCreator.class.getSimpleName();
	
	private TryMeDataCreator() {}
	
	/** 
	 * Replaces the stored data with the tryme data from the assets.
	 */
	public static boolean createTryMeData(Context context) {
		Company[] companies;
		Currency[] currencies;
		ExpenseCode[] expenseCodes;
		Project[] projects;
		ProjectActivity[] projectActivities;
		AllowanceArea[] allowanceAreas;

		final Gson gson = GsonParser.createGsonParser();
		try {
			// All assets are parsed up front, so a malformed or missing file stops the method
			// before any row is deleted.
			companies = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/company.txt")), Company[].class);
			currencies = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/currency.txt")), Currency[].class);
			expenseCodes = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/expensecode.txt")), ExpenseCode[].class);
			projects = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/project.txt")), Project[].class);
			projectActivities = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/projectactivity.txt")), ProjectActivity[].class);
			allowanceAreas = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/allowancearea.txt")), AllowanceArea[].class);		
		} 
		catch (JsonSyntaxException e) {
			Toast.makeText(context, R.string.tryme_creator_syntax_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		} 
		catch (JsonIOException e) {
			Toast.makeText(context, R.string.tryme_creator_json_io_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();		
			return false;
		} 
		catch (IOException e) {
			Toast.makeText(context, R.string.tryme_creator_general_io_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		}
		
		boolean success = true;
		final Transaction tx = DbHelper.createTransaction(context);
		try {
			tx.begin();
			// Tables are cleared from trips down to companies, the reverse of the order in which
			// the new rows are saved below.
			Trip.deleteAll(tx);
			AllowanceArea.deleteAll(tx);
			ProjectActivity.deleteAll(tx);
			Project.deleteAll(tx);
			ExpenseCode.deleteAll(tx);
			Currency.deleteAll(tx);
			Company.deleteAll(tx);
			
			// Companies are saved first and allowance areas last, mirroring the deletion order
			// above.
			for(Company c : companies) {
				c.save(tx);
			}
			for(Currency c : currencies) {
				c.save(tx);
			}
			for(ExpenseCode e : expenseCodes) {
				e.save(tx);
			}
			for(Project p : projects) {
				p.save(tx);
			}
			for(ProjectActivity p : projectActivities) {
				p.save(tx);
			}
			for(AllowanceArea a : allowanceAreas) {
				a.save(tx);
			}
			// Home areas are added after the asset-loaded areas, inside the same transaction, so a
			// failure here also rolls back the sample data.
			AllowanceArea.createHomeAreas(context, tx, true);
			// Commit is reached only when every delete and save above completed without an
			// SQLException.
			tx.commit();
		}
		catch(SQLException e) {
			success = false;
			// The rollback and the toast happen only while the transaction is still active;
			// otherwise the method returns false with no message.
			if(tx.isActive()) {
				tx.rollback();
				Toast.makeText(context, R.string.tryme_creator_db_error, Toast.LENGTH_LONG).show();
			}
		}
		// Exceptions other than SQLException are not caught here and propagate to the caller.
		return success;
	}
	
}
