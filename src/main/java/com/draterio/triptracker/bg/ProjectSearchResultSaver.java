/*
 * Saves a single ProjectSearchResult in its own transaction and commits right after the save. An
 * SQLException rolls back the still-active transaction and is rethrown.
 */
package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.storage.ProjectSearchResult;

final class ProjectSearchResultSaver {

    static void saveSearchResult(Context context, ProjectSearchResult searchResult) throws SQLException {
        Transaction tx = DbHelper.createTransaction(context);
        try {
            tx.begin();

            searchResult.save(tx);
            tx.commit();
        } catch (SQLException se) {
            if (tx.isActive()) {
                tx.rollback();
            }

            throw se;
        }
    }

}
