/*
 * Stores project search results in a SQLite table and reads them back through a view that keeps
 * only rows whose try_me flag matches a value in tryme_tab.is_tryme_mode. An instance is either
 * default-constructed or loaded from the current cursor row, and is then written by save inside a
 * caller-supplied Transaction. save inserts while rowId is 0 and updates that row afterwards. The
 * static lookups get and getSelected query the view, so they never return rows saved under the
 * other try-me mode. Sub project ids that are null or empty on read, or null on save, become a
 * single blank, so lookups must use that blank. The nested DbCreator builds the table, two indexes
 * and the view, and the IDbObject callbacks hand their work to it.
 */
package com.draterio.triptracker.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

import java.util.ArrayList;
import java.util.List;

public final class ProjectSearchResult extends CloudResource implements IDbObject {

	private static final String TAG = ProjectSearchResult.class.getSimpleName();
	
	/**
	 * Every write in save goes to this table, while every read goes through VIEW_NAME, which
	 * filters rows by try-me mode.
	 */
	public static final String TABLE_NAME = "project_search_result_tab";
	public static final String VIEW_NAME = "project_search_result";

	public static final String COL_PROJ_ID			= "project_id";
	public static final String COL_SUB_PROJ_ID		= "sub_project_id";
	public static final String COL_PARENT_SUB_PROJ_ID = "parent_sub_project_id";
	public static final String COL_NAME				= "name";
	public static final String COL_DESC				= "description";
	public static final String COL_COMPANY			= "company";
	public static final String COL_PA_EXISTS		= "pa_exists";
	public static final String COL_HAS_CHILDREN		= "has_children";
	public static final String COL_IS_SELECTED		= "is_selected";
	public static final String COL_TRY_ME 			= "try_me";
	
	/**
	 * The constructor looks each column up by name, so the order here only shapes the query
	 * projection. Any query that feeds the constructor must include all of these names. The view
	 * exposes the same names, so ALL_VIEW_COLUMNS refers to this same array.
	 */
	public static final String[] ALL_TABLE_COLUMNS = {"_id", COL_COMPANY, COL_PROJ_ID, COL_SUB_PROJ_ID, COL_PARENT_SUB_PROJ_ID, COL_NAME, COL_DESC, COL_PA_EXISTS, COL_IS_SELECTED, COL_HAS_CHILDREN, COL_TRY_ME};
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;

	private long 	rowId;
	private String 	projectId;
	private String 	subProjectId;
	private String 	parentSubProjectId;
	private String 	name;
	private String 	description;
	private String 	company;
	/**
	 * Kept as text. Only an exact "Y" counts as true, and save writes "N" when the value is null.
	 */
	private String 	paExists;
	private String 	hasChildren;
	private boolean isSelected;
	private boolean tryMe;
	
	/**
	 * rowId stays 0 here, so the first save of such an instance inserts a new row.
	 */
	ProjectSearchResult() {
		// default constructor
	}
	
	/**
	 * Creates a result from the current row of the given cursor.
	 * Empty sub project ids are stored as a single blank.
	 * 
	 * @param c
	 */
	ProjectSearchResult(Cursor c) {
		rowId 				= c.getLong(c.getColumnIndex("_id"));
		company 			= c.getString(c.getColumnIndex(COL_COMPANY));
		projectId 			= c.getString(c.getColumnIndex(COL_PROJ_ID));
		subProjectId 		= c.getString(c.getColumnIndex(COL_SUB_PROJ_ID));
		parentSubProjectId 	= c.getString(c.getColumnIndex(COL_PARENT_SUB_PROJ_ID));
		name 				= c.getString(c.getColumnIndex(COL_NAME));
		description 		= c.getString(c.getColumnIndex(COL_DESC));
		paExists			= c.getString(c.getColumnIndex(COL_PA_EXISTS));
		// Booleans come back as integers, and only 1 reads as true.
		isSelected			= c.getInt(c.getColumnIndex(COL_IS_SELECTED)) == 1;
		hasChildren			= c.getString(c.getColumnIndex(COL_HAS_CHILDREN));
		tryMe 				= c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
		// The table declares both sub project columns not null, and save writes a blank for a null
		// id. Using the same blank here makes a reloaded object's ids equal to the stored values,
		// which get compares exactly.
		if (TextUtils.isEmpty(subProjectId)) {
			subProjectId = " ";
		}
		if (TextUtils.isEmpty(parentSubProjectId)) {
			parentSubProjectId = " ";
		}
	}
	
	/**
	 * @return the Id of the project associated with this result.
	 */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * @return the Id of the sub project associated with this result.
	 */
	public String getSubProjectId() {
		return subProjectId;
	}

	/**
	 * @return the Id of the parent sub project associated with this result.
	 */
	public String getParentSubProjectId() {
		return parentSubProjectId;
	}

	/**
	 * @return the full name of this result
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the description of this result
	 */
	public String getDesc() {
		return description;
	}

	/**
	 * @return the company of this result
	 */
	public String getCompany() {
		return company;
	}
	
	/**
	 * Example: "Y" gives true, while "N", "y" or null give false.
	 */
	public boolean projectActivityExists() {
		return "Y".equals(paExists);
	}
	
	/**
	 * Uses the same rule as projectActivityExists: only an exact "Y" is true.
	 */
	public boolean hasChildren() {
		return "Y".equals(hasChildren);
	}
	
	public boolean isSelected() {
		return isSelected;
	}
	
	/**
	 * Changes only the in-memory flag; the row is updated only when save is called.
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
    /**
     * Fills a ContentValues from every field and writes it to TABLE_NAME inside the caller's
     * transaction. A null sub project id or parent id becomes a blank to satisfy the not-null
     * columns. A null pa_exists or has_children becomes "N". Company, name and description may be
     * stored as null.
     */
    public void save(Transaction tx) throws SQLException {

    	ContentValues values = new ContentValues(5);
    	
    	if (company == null) {
    		values.putNull(COL_COMPANY);
    	} else {
    		values.put(COL_COMPANY, company);
    	}
    	values.put(COL_PROJ_ID, projectId);
    	
    	if (subProjectId == null) {
    		values.put(COL_SUB_PROJ_ID, " ");
    	} else {
    		values.put(COL_SUB_PROJ_ID, subProjectId);
    	}

    	if (parentSubProjectId == null) {
    		values.put(COL_PARENT_SUB_PROJ_ID, " ");
    	} else {
    		values.put(COL_PARENT_SUB_PROJ_ID, parentSubProjectId);
    	}
    	
    	if (name == null) {
    		values.putNull(COL_NAME);
    	} else {
    		values.put(COL_NAME, name);
    	}
    	if (description == null) {
    		values.putNull(COL_DESC);
    	} else {
    		values.put(COL_DESC, description);
    	}
    	if (paExists == null) {
    		values.put(COL_PA_EXISTS, "N");
    	} else {
    		values.put(COL_PA_EXISTS, paExists);
    	}
    	
    	if (hasChildren == null) {
    		values.put(COL_HAS_CHILDREN, "N");
    	} else {
    		values.put(COL_HAS_CHILDREN, hasChildren);
    	}
    	
		// The booleans are stored as integer values, which the cursor constructor reads back with
		// getInt and compares to 1.
		values.put(COL_IS_SELECTED, isSelected);
    	values.put(COL_TRY_ME, tryMe);    	
    	
    	// A rowId of 0 means the object has never been stored. The value returned by insert is
    	// kept as rowId, so a second save updates the same row instead of adding another.
    	if (rowId == 0) {
    		rowId = tx.insert(TABLE_NAME, values);
    		
    	} else {
    		tx.update(TABLE_NAME, values, "_id = ?", new String[] {Long.toString(rowId)});
    	}
    }

	/**
	 * Retrieve the ProjectSearchResult with the given projectId, subProjectId
	 * 
	 * @param context App context.
	 * @param projectId
	 * @param subProjectId
	 * @return the ProjectSearchResult with the given Id, null if not found
	 */
	public static ProjectSearchResult get(Context context, String projectId, String subProjectId) {
		
		// Both ids must match exactly. A result with no sub project was saved under a single
		// blank, so callers pass " " to find it; null or "" will not match that row.
		ProjectSearchResult result = null;
        String whereClause =    COL_PROJ_ID     + " = ? and " + 
                                COL_SUB_PROJ_ID + " = ?";
        String[] whereParams = {projectId, subProjectId};
        
        // Querying the view means a row saved under the other try-me mode is not found, and the
        // method returns null.
        Cursor _c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, whereClause, whereParams);
        // If several rows share the project and sub project pair, only the first one the cursor
        // returns is used.
        if (_c.moveToFirst()) {
        	result = new ProjectSearchResult(_c);
        }
        _c.close();

        return result;
	}
	
	/**
	 * Get all of the selected search results.
	 * 
	 * @param context App context.
	 * @param projectId The id of a project.
	 * @return the selected search results of the project.
	 */
	public static List<ProjectSearchResult> getSelected(Context context, String projectId) {
		
        // Matches rows saved with isSelected true, which are stored as 1. For a project with no
        // selected rows the list is empty, not null.
        String whereClause =    
        	COL_PROJ_ID + " = ? and " +
        	COL_IS_SELECTED    + " = 1";
        ArrayList <ProjectSearchResult> projectSearchResultsList = new ArrayList<ProjectSearchResult> ();
        String [] whereParams = {projectId};
        Cursor _c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, whereClause, whereParams);
        if (_c.moveToFirst()) {
        	// Builds one result per row while moveToNext succeeds, and the cursor is closed once
        	// all rows are read.
        	do {
        		projectSearchResultsList.add(new ProjectSearchResult(_c));
        	} while (_c.moveToNext());
        }
        _c.close();
        
		return projectSearchResultsList;
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Holds the schema statements for the table and view. It keeps no state, so a new instance is
	 * made for each callback.
	 */
	static class DbCreator {

		public void doCreate(SQLiteDatabase db) {
			
			// The project, sub project and parent sub project columns are not null, which is why
			// save and the constructor substitute a blank for missing sub project ids.
			String createTableText = 
				"create table " + TABLE_NAME + " (" + 
				"_id"											+ " integer primary key autoincrement,\n   " +
	        	COL_COMPANY										+ " text,\n   " +					
	        	COL_PROJ_ID										+ " text not null,\n   " +		
	        	COL_SUB_PROJ_ID									+ " text not null,\n   " +		
	        	COL_PARENT_SUB_PROJ_ID							+ " text not null,\n   " +		
	        	COL_NAME 										+ " text,\n   " +
	        	COL_DESC 										+ " text,\n   " +
	        	COL_PA_EXISTS									+ " text,\n   " +
	        	COL_HAS_CHILDREN								+ " text,\n   " +
	        	COL_IS_SELECTED 								+ " boolean,\n   " +
	        	COL_TRY_ME										+ " boolean)";
			
			
			// Add table index for the COL_PROJ_ID and COL_SUB_PROJ_ID columns
			String createProjIndexText = 
							"create index project_search_result_tab_ix1 on " + 
							TABLE_NAME + " (" + COL_PROJ_ID + ", " + COL_SUB_PROJ_ID + ")";
			
			// Add table index for the COL_PARENT_SUB_PROJ_ID column
			String createParentSubProjIndexText = 
							"create index project_search_result_tab_ix2 on " + 
							TABLE_NAME + " (" + COL_PARENT_SUB_PROJ_ID + ")";
			
			// CREATE VIEW
			String fromText = 
				"from " + TABLE_NAME + ", tryme_tab" + 
				" where " + TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
			
			// The view lists the same columns as the table. It keeps a row only when its try_me
			// value appears in tryme_tab.is_tryme_mode, so rows saved for one mode stay hidden
			// while another mode is active.
			String createViewText = 
				"create view " + VIEW_NAME + " as select\n   " +
				TABLE_NAME + "._id,\n   " +
	        	COL_COMPANY										+ ",\n   " +
	        	COL_PROJ_ID										+ ",\n   " +
	        	COL_SUB_PROJ_ID									+ ",\n   " +
	        	COL_PARENT_SUB_PROJ_ID							+ ",\n   " +
	        	COL_NAME 										+ ",\n   " +
	        	COL_DESC 										+ ",\n   " +
	        	COL_PA_EXISTS									+ ",\n   " +
	        	COL_HAS_CHILDREN								+ ",\n   " +
	        	COL_IS_SELECTED 								+ ",\n   " +
	        	COL_TRY_ME 										+ "\n" +
	        	fromText;

			// The table must exist before its indexes and the view can be created on it, so these
			// statements run in this order.
			db.execSQL(createTableText);
			db.execSQL(createProjIndexText);
			db.execSQL(createParentSubProjIndexText);
			db.execSQL(createViewText);
		}

		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Databases older than version 6 get the table, indexes and view created from scratch.
			// From version 6 on, this method changes nothing.
			if (oldVersion < 6) {
				doCreate(db);
			}
		}
	}

}
