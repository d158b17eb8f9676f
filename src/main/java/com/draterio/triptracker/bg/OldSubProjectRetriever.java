/*
 * Collects old sub-project search results from the cloud for each company, paging each company in
 * 200s. When the configuration forces the default company, only that company is queried. Results
 * from all companies are gathered in memory. Only if at least one came back are they passed to
 * ProjectFavoriteSaver, which stores the projects first and then the activities. An error record
 * on any page raises SQLException before anything is saved.
 */
package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.triptracker.storage.Company;
import com.draterio.triptracker.storage.Configuration;
import com.draterio.triptracker.storage.ProjectSearchResult;
import com.draterio.triptracker.storage.ProjectSearchResultProxy;

import java.util.ArrayList;
import java.util.List;

final class OldSubProjectRetriever {
	private static final String TAG = OldSubProjectRetriever.class.getSimpleName();
	
	static void getAndSaveOldProjects(Context context) throws SQLException, UnauthorizedException, CloudException {
		int pageSize = 200;
		int page = 0;
		
		List<Company> companies;
		if (Configuration.get(context).forceDefaultCompany()){
			companies = new ArrayList<Company>();
			companies.add(Company.getDefault(context));
		}
		else{
			companies = Company.getAllAsList(context);
		}
		
		ArrayList<ProjectSearchResult> selected = new ArrayList<ProjectSearchResult>();
		
		ProjectSearchResultProxy proxy = new ProjectSearchResultProxy(context);
		
		for (Company company : companies){
			// each company is paged from the start
			page = 0;
			ProjectSearchResult[] results = getFromCloud(proxy, pageSize, page, company.getCompanyId(), company.getEmpNo());
			while (results != null){
				
				if (results.length > 0){
					if (results[0].hasError()){
						throw new SQLException(results[0].getError().getErrorText());
					}
				}
				
				// An empty page adds nothing and, being shorter than 200, ends this company's
				// paging.
				for (ProjectSearchResult psr : results){
					selected.add(psr);
				}
				
				// check to see if there are more pages to fetch
				if (results.length == pageSize){
					page++;
					results = getFromCloud(proxy, pageSize, page, company.getCompanyId(), company.getEmpNo());
				} 
				else{
					results = null;
				}
			}
		}
		
		// Saving is skipped entirely when no company returned any result.
		if (selected.size() > 0) {
			ProjectFavoriteSaver.saveProjects(context, selected);
			ProjectFavoriteSaver.saveActivities(context, selected);
		}
	}

	/**
	 * Company id and employee number go in the query record, while paging goes in the URL
	 * parameters.
	 */
	private static ProjectSearchResult[] getFromCloud(ProjectSearchResultProxy proxy, int pageSize, int page, String companyId, String empNo) throws UnauthorizedException, CloudException{
		proxy.setURLParameter("pageSize", Integer.toString(pageSize));
		proxy.setURLParameter("page", Integer.toString(page));
		CloudRecord queryParams = new CloudRecord();
		queryParams.addParam("CompanyId", companyId);
		queryParams.addParam("EmpNo", empNo);
		return proxy.get("TripTracker.OldSubProject", queryParams);
	}

}
