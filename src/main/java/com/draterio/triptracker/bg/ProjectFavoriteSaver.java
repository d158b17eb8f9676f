/*
 * Stores projects picked from search results as local favorites and refreshes their activities
 * from the cloud. saveProjectFavorites loads the selected ProjectSearchResult rows for the given
 * id string. saveProjects then adds Project rows for those not yet stored, and saveActivities
 * fetches activities for every selected pair in one cloud request and replaces the local
 * activities of those pairs. Each step runs in its own transaction, so new projects stay committed
 * even if the activity step fails later.
 */
package com.draterio.triptracker.bg;

import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker.R;
import com.draterio.triptracker.storage.Project;
import com.draterio.triptracker.storage.ProjectActivity;
import com.draterio.triptracker.storage.ProjectActivityProxy;
import com.draterio.triptracker.storage.ProjectSearchResult;

import java.util.List;

final class ProjectFavoriteSaver {
    private final static String TAG = ProjectFavoriteSaver.class.getSimpleName();

    /**
     * Separators for the activity filter: FIELD_SEP goes between a project id and its sub-project
     * id, and REC_SEP ends each pair.
     */
    private static char REC_SEP = 0x001E;
    private static char FIELD_SEP = 0x001F;

    static void saveProjectFavorites(Context context, String projectIds) throws SQLException, UnauthorizedException, CloudException {
        List<ProjectSearchResult> selected = ProjectSearchResult.getSelected(context, projectIds);
        saveProjects(context, selected);
        saveActivities(context, selected);
    }

    /**
     * Checks every selected result with Project.exists before opening a transaction, and opens one
     * only if at least one is missing. For example, with three results where only the second is
     * new, only that one is saved; with none new, nothing is written.
     */
    static void saveProjects(Context context, List<ProjectSearchResult> selected) throws SQLException {
        int selectCount = selected.size();
        ProjectSearchResult tmp;
        boolean newInResult = false;
        boolean[] old = new boolean[selectCount];

        //this method checks if any results is new, and if so save them as projects
        //this method does NOT delete or save anything if there is no new record(s)
        for (int i = 0; i < selectCount; i++) {
            tmp = selected.get(i);
            old[i] = Project.exists(context, tmp.getProjectId(), tmp.getSubProjectId());

            if (!old[i]) {
                newInResult = true;
            }
        }

        if (newInResult) {
            Transaction tx = DbHelper.createTransaction(context);
            try {
                // The template gets the project id and then the sub-project id as its two
                // String.format arguments.
                String localNameTemplate = context.getString(R.string.project_favorite_saver_local_name);

                tx.begin();
                for (int i = 0; i < selectCount; i++) {
                    if (!old[i]) {
                        Project p = Project.createFromSearchResult(selected.get(i));
                        p.setLocalName(String.format(localNameTemplate, p.getProjectId(), p.getSubProjectId()));
                        p.save(tx);
                    }
                }
                tx.commit();
            } catch (SQLException se) {
                throw se;
            } finally {
                if (tx.isActive()) {
                    tx.rollback();
                }
            }
        }
    }

    static void saveActivities(Context context, List<ProjectSearchResult> selected) throws SQLException, UnauthorizedException, CloudException {
        // Each result adds its id, FIELD_SEP, its sub-project id and then REC_SEP. For example,
        // A/1 and B/2 give A, FIELD_SEP, 1, REC_SEP, B, FIELD_SEP, 2, REC_SEP, ending with
        // REC_SEP. An empty selection gives an empty filter.
        StringBuilder sb = new StringBuilder();
        for (ProjectSearchResult rsb : selected) {
            sb.append(rsb.getProjectId());
            sb.append(FIELD_SEP);
            sb.append(rsb.getSubProjectId());
            sb.append(REC_SEP); //Used as a delimiter in the filter
        }

        ProjectActivityProxy proxy = new ProjectActivityProxy(context);
        ProjectActivity[] results = getActivitiesFromCloud(proxy, sb.toString());

        // A null or empty response leaves the stored activities untouched. An error carried on the
        // first record is turned into an SQLException with its error text before any transaction
        // starts.
        if (results != null && results.length > 0) {
            if (results[0].hasError()) {
                throw new SQLException(results[0].getError().getErrorText());
            }

            Transaction tx = DbHelper.createTransaction(context);
            try {
                tx.begin();

                //Delete existing activities
                for (ProjectSearchResult psr : selected) {
                    ProjectActivity.delete(tx, psr.getProjectId(), psr.getSubProjectId());
                }

                //Save new activities
                for (ProjectActivity pa : results) {
                    pa.save(tx);
                }

                tx.commit();
            } catch (SQLException se) {
                throw se;
            } finally {
                if (tx.isActive()) {
                    tx.rollback();
                }
            }
        }
    }

    private static ProjectActivity[] getActivitiesFromCloud(ProjectActivityProxy proxy, String filter) throws UnauthorizedException, CloudException {
        // Makes a single request for page 0 with a page size of 9999; no later page is fetched.
        proxy.setURLParameter("pageSize", Integer.toString(9999));
        proxy.setURLParameter("page", Integer.toString(0));

        CloudRecord queryParams = new CloudRecord();
        queryParams.addParam("Filter", filter);

        return proxy.get("TripTracker.ProjectActivity", queryParams);
    }
}
