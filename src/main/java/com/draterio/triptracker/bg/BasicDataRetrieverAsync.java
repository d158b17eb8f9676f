/*
 * Runs the initial data download as a background task, in this order: cloud configuration,
 * companies, currencies, old projects (optional), expense codes and allowance areas (optional),
 * posting a progress string before each step. Nothing runs unless the local database is valid for
 * the current account, and in that case null is returned as well. The first failing step stops
 * every later step, and its message becomes the result. A null result otherwise means every step
 * that ran succeeded.
 */
package com.draterio.triptracker.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;
import com.draterio.apputils.db.DbHelper;
import com.draterio.triptracker.R;
import com.draterio.triptracker.storage.Configuration;

public final class BasicDataRetrieverAsync extends ConfigAwareAsyncTask<Boolean, String, String>{
	private Context context;
	
	public BasicDataRetrieverAsync(Activity activity, ConfigAwareActivity confAware){
		super(confAware);
		this.context = activity.getApplicationContext();
	}
	
	@Override
	protected String doInBackground(Boolean... inParams) {
		// Old projects load by default; a false first parameter skips them.
		boolean loadProjects=true;
		String result=null;
		if (inParams!=null&&inParams.length>0){
			loadProjects=inParams[0];
		}
		boolean isOk = DbHelper.isDbValidForAccount(context, AccountHelper.getCurrentAccount(context));
		
		if (isOk) {
			try {
				publishProgress(context.getString(R.string.basic_data_retriever_configuration_progress));
				CloudConfigurationRetriever.getCloudConfiguration(context);
			}
			catch (Exception e) {
				// Falls back to toString() when the exception has no message, so a failure never
				// leaves the result null.
				result = e.getMessage() != null ? e.getMessage() : e.toString();
				isOk=false;
			}
		}

		if (isOk){
			try {
				publishProgress(context.getString(R.string.basic_data_retriever_company_progress));
				CompanyRetriever.getCompanies(context);
			}
			catch (Exception e){
				result = e.getMessage() != null ? e.getMessage() : e.toString();
				isOk = false;
			}
		}
		
		if (isOk){
			try {
				publishProgress(context.getString(R.string.basic_data_retriever_currency_progress));
				CurrencyRetriever.getCurrencies(context);
			}
			catch (Exception e){
				result = e.getMessage() != null ? e.getMessage() : e.toString();
				isOk = false;
			}
		}

		// Read after the cloud configuration step. Its project handling and allowance flags decide
		// whether the optional steps below run.
		Configuration config = Configuration.get(context);
		
		// PROJECT_NOT_USED skips loading old projects.
		if (isOk && loadProjects && config.getProjectHandling() != Configuration.PROJECT_NOT_USED){						
			try {
				publishProgress(context.getString(R.string.basic_data_retriever_old_projects_progress));
				OldSubProjectRetriever.getAndSaveOldProjects(context);
			}
			catch (Exception e){
				result = e.getMessage() != null ? e.getMessage() : e.toString();
				isOk = false;
			}
		}
		
		if (isOk){
			try {
				publishProgress(context.getString(R.string.basic_data_retriever_expense_code_progress));
				ExpenseCodeRetriever.getExpenseCodes(context);
			}
			catch (Exception e){
				result = e.getMessage() != null ? e.getMessage() : e.toString();
				isOk = false;
			}
		}

		if (isOk && config.calculateAllowance()){
			try {
				publishProgress(context.getString(R.string.basic_data_retriever_allowance_area_progress));
				AllowanceAreaRetriever.getAllowanceAreas(context);
			}
			catch (Exception e){
				// Allowance areas are the last step, so isOk is not reset here; the failure
				// message is still returned.
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}
		}


		
		return result;
	}
}
