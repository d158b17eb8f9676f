/*
 * Lets the user browse the sub-project tree of one project, passed in as the project_id and
 * project_desc extras, and tick sub-projects. On a fresh start a background retriever runs for the
 * project. When it reports no error, the list is filled by querying a local view for the children
 * of the sub-project at the head of a pair of parallel stacks. Drilling down pushes onto both
 * stacks and Back pops them, while the labels above the list show the path. Each tick is written
 * back through a background saver, and Done returns the project id and description to the caller.
 */
package com.draterio.triptracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.IFSListActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.triptracker.bg.ProjectSearchResultSaverAsync;
import com.draterio.triptracker.bg.SubProjectSearchResultRetrieverAsync;
import com.draterio.triptracker.storage.ProjectSearchResult;

import java.util.Arrays;
import java.util.LinkedList;

public final class SubProjectSearchActivity extends IFSListActivity implements View.OnClickListener, ConfigAwareActivity {

    /**
     * Ids of the managed dialogs built in onCreateDialog.
     */
    private static final int RESULT_FETCH_ERROR = 1;
    private static final int PROGRESS = 2;

    private static final String TAG = SubProjectSearchActivity.class.getSimpleName();

    private SubProjectSearchResultRetrieverAsync retriever;

    private String projectId = " ";
    private String projectDesc;

    private Cursor resultCursor;

    private TextView lblLevel1;
    private TextView lblLevel2;
    private TextView lblLevel3;
    private TextView lblLevel4;

    private Button btnDone;

    private String addTextNoSelections;
    private String addTextWithSelection;
    private String projectNameTemplate;
    private String projectIntermediate;
    /**
     * Count of ticks made in this screen, used only for the Done button label and its enabled
     * state; handleSelection clamps it so it never drops below zero.
     */
    private int selectedItems;

    /**
     * Selects rows of the project whose parent is the current stack head, leaving out rows whose
     * own id is a single space.
     */
    private static final String LIST_WHERE = "project_id = ? and sub_project_id != ' ' and parent_sub_project_id = ?";

    /**
     * Set when onCreate receives saved state, so onResume rebuilds the labels and the list instead
     * of a new search being started.
     */
    private boolean isRestart;

    private String asyncResult;
    /**
     * Set by doSearch as it shows the progress dialog, so later code knows that dialog has to be
     * dismissed.
     */
    private boolean waitingForResultFetch;

    /**
     * Parallel stacks with the current level at the head, where each drill-down adds the tapped
     * row's id and description at index 0. The bottom entry is a single space, used as the parent
     * key for the top level, so a size of 1 means no drill-down has happened.
     */
    private LinkedList<String> subProjectIdStack = new LinkedList<String>();
    private LinkedList<String> subProjectDescStack = new LinkedList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_project_search_layout);

        btnDone = (Button) findViewById(R.id.sub_project_search_activity_done_button);
        lblLevel1 = (TextView) findViewById(R.id.sub_project_search_activity_level_1);
        lblLevel2 = (TextView) findViewById(R.id.sub_project_search_activity_level_2);
        lblLevel3 = (TextView) findViewById(R.id.sub_project_search_activity_level_3);
        lblLevel4 = (TextView) findViewById(R.id.sub_project_search_activity_level_4);

        btnDone.setOnClickListener(this);
        
        // Seeds the top level; on a restart, onRestoreInstanceState runs after onCreate and
        // replaces both stacks with the saved ones.
        subProjectIdStack.addFirst(" ");
        subProjectDescStack.addFirst(" ");

        addTextNoSelections = getString(R.string.sub_project_search_activity_done_button_text);
        addTextWithSelection = getString(R.string.sub_project_search_activity_done_button_text_selection);
        projectNameTemplate = getString(R.string.sub_project_search_activity_project_hierarchy_template);
        projectIntermediate = getString(R.string.sub_project_search_activity_intermediate);

        btnDone.setEnabled(false);

        projectId = getIntent().getStringExtra("project_id");
        projectDesc = getIntent().getStringExtra("project_desc");
        // Level 1 always shows the project itself; setUiState fills the lower labels.
        lblLevel1.setText(String.format(projectNameTemplate, projectId, projectDesc));
        lblLevel2.setText(null);
        lblLevel3.setText(null);
        lblLevel4.setText(null);

        // After a configuration change, the running retriever, if any, comes back from
        // onRetainNonConfigurationInstance and is reattached to this instance; no new search is
        // started.
        if (savedInstanceState != null) {
            isRestart = true;
            retriever = (SubProjectSearchResultRetrieverAsync) getLastNonConfigurationInstance();
            if (retriever != null) {
                retriever.attach(this);
            }
        } else {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRestart) {
            setUiState();
            createAndSetAdapter();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only at the top level; otherwise it climbs one level, e.g. a
        // stack [b, a, ' '] becomes [a, ' '] and the list is re-queried for a's children.
        if (subProjectIdStack.size() < 2){
            super.onBackPressed();
        } else {
            subProjectIdStack.removeFirst();
            subProjectDescStack.removeFirst();
            setUiState();
            createAndSetAdapter();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("resultFetchResult", asyncResult);
        outState.putBoolean("waitingForResultFetch", waitingForResultFetch);
        outState.putInt("selectedItems", selectedItems);
        // Stacks are stored as arrays with the head first, so rebuilding them with addAll keeps
        // the same order.
        outState.putStringArray("subProjectIdStack",subProjectIdStack.toArray(new String[0]));
        outState.putStringArray("subProjectDescStack",subProjectDescStack.toArray(new String[0]));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        asyncResult = savedInstanceState.getString("resultFetchResult");
        waitingForResultFetch = savedInstanceState.getBoolean("waitingForResultFetch");
        selectedItems = savedInstanceState.getInt("selectedItems");
        subProjectIdStack = new LinkedList<String>();
        subProjectIdStack.addAll(Arrays.asList(savedInstanceState.getStringArray("subProjectIdStack")));
        subProjectDescStack = new LinkedList<String>();
        subProjectDescStack.addAll(Arrays.asList(savedInstanceState.getStringArray("subProjectDescStack")));
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The task is detached from this instance before being handed over; the next instance's
        // onCreate reattaches it.
        if (retriever != null) {
            retriever.detach();
        }
        return retriever;
    }
    
    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long id) {
        if (resultCursor.moveToPosition(position)) {
            // A tap on a row only toggles selection when the row has children and a checkbox.
            // Rows without children can still be ticked with their own checkbox.
            boolean hasChildren = resultCursor.getString(resultCursor.getColumnIndex("has_children")).equals("Y");
            TagItem tag = (TagItem)itemView.getTag();
            if(hasChildren && tag.chkSelected.getVisibility() == View.VISIBLE) {
                tag.chkSelected.toggle();
                handleSelection(position, tag.chkSelected.isChecked());
            }
        }
    }
    
    /**
     * Looks up the stored search result for the row's project and sub-project, sets its selected
     * flag and persists it on a background saver. No saver result is handled in
     * onAsyncTaskFinished, which reacts only to the retriever. For example, with one tick already
     * made, ticking another gives selectedItems 2, and the button text is the selection template
     * formatted with 2.
     */
    void handleSelection(int cursorPos,boolean isSelected) {
        if (resultCursor.moveToPosition(cursorPos)) {

            String project = resultCursor.getString(resultCursor.getColumnIndex("project_id"));
            String subProject = resultCursor.getString(resultCursor.getColumnIndex("sub_project_id"));
            ProjectSearchResult currentResult = ProjectSearchResult.get(SubProjectSearchActivity.this, project, subProject);

            currentResult.setSelected(isSelected);
            if (isSelected){
                selectedItems++;
            } else {
                selectedItems--;
                if(selectedItems<0) selectedItems = 0;
            }
            if (selectedItems > 0){
                btnDone.setText(String.format(addTextWithSelection,selectedItems));
            } else {
                btnDone.setText(addTextNoSelections);
            }
            btnDone.setEnabled(selectedItems > 0);
            ProjectSearchResultSaverAsync saver = new ProjectSearchResultSaverAsync(this, this);
            saver.execute(currentResult);
            saver.detach();
        }
    }

    /**
     * Makes the tapped row the new current level by pushing its id and description, then refreshes
     * the labels and re-queries the list for its children.
     */
    void handleDrillDown(int cursorPos) {
        if (resultCursor.moveToPosition(cursorPos)) {
            String currentId = resultCursor.getString(resultCursor.getColumnIndex("sub_project_id"));
            String currentDesc = resultCursor.getString(resultCursor.getColumnIndex("description"));
            subProjectIdStack.addFirst(currentId);
            subProjectDescStack.addFirst(currentDesc);

            setUiState();
            createAndSetAdapter();
        }
    }

    private void handleIntent(Intent intent) {
        doSearch();
    }

    /**
     * Shows up to three levels below the project, with the deepest last, reading from the stack
     * head. Stack sizes 2 to 4 show every entry above the seed. At size 5 or more the first slot
     * becomes the intermediate marker text; for example, [d, c, b, a, ' '] shows the marker, c and
     * d.
     */
    private void setUiState() {
        int stackSize = subProjectIdStack.size();
        
        if (stackSize < 2) {
            lblLevel2.setText(null);
            lblLevel3.setText(null);
            lblLevel4.setText(null);
        } else if(stackSize < 3) {
            lblLevel2.setText(String.format(projectNameTemplate, subProjectIdStack.getFirst(), subProjectDescStack.getFirst()));
            lblLevel3.setText(null);
            lblLevel4.setText(null);
        } else if(stackSize < 4) {
            lblLevel2.setText(String.format(projectNameTemplate, subProjectIdStack.get(1), subProjectDescStack.get(1)));
            lblLevel3.setText(String.format(projectNameTemplate, subProjectIdStack.getFirst(), subProjectDescStack.getFirst()));
            lblLevel4.setText(null);
            
        } else if(stackSize < 5) {
            lblLevel2.setText(String.format(projectNameTemplate, subProjectIdStack.get(2), subProjectDescStack.get(2)));
            lblLevel3.setText(String.format(projectNameTemplate, subProjectIdStack.get(1), subProjectDescStack.get(1)));
            lblLevel4.setText(String.format(projectNameTemplate, subProjectIdStack.getFirst(), subProjectDescStack.getFirst()));
        } else {
            lblLevel2.setText(projectIntermediate);
            lblLevel3.setText(String.format(projectNameTemplate, subProjectIdStack.get(1), subProjectDescStack.get(1)));
            lblLevel4.setText(String.format(projectNameTemplate, subProjectIdStack.getFirst(), subProjectDescStack.getFirst()));
        }
    }

    /**
     * Any earlier retriever is cancelled and its dialog closed before a new one starts.
     * onAsyncTaskFinished ignores senders other than the current retriever, so a late result from
     * the old task is dropped.
     */
    private void doSearch() {
        if (retriever != null) {
            retriever.cancel(false);
            if (waitingForResultFetch) {
                dismissDialog(PROGRESS);
            }
        }

        waitingForResultFetch = true;
        asyncResult = null;
        showDialog(PROGRESS);

        retriever = new SubProjectSearchResultRetrieverAsync(this, this);
        retriever.execute(projectId);
    }

    private void createAndSetAdapter() {
        // Each call builds a fresh cursor ordered by sub_project_id and a new adapter;
        // startManagingCursor hands the cursor's lifecycle to the activity.
        resultCursor = DbHelper.query(this, 
                ProjectSearchResult.VIEW_NAME, 
                ProjectSearchResult.ALL_VIEW_COLUMNS, 
                LIST_WHERE, 
                new String[] {projectId, subProjectIdStack.getFirst()},
                "sub_project_id");
        startManagingCursor(resultCursor);

        SubProjectSearchResultAdapter adapter = new SubProjectSearchResultAdapter(resultCursor);
        setListAdapter(adapter);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case RESULT_FETCH_ERROR:
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
                aBuilder.setMessage(String.format(getString(R.string.sub_project_search_activity_fetch_error), asyncResult)).setCancelable(false).setPositiveButton(R.string.general_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Managed dialogs are cached once created, so removing this one
                                // makes the next error build a new dialog carrying the new
                                // message.
                                removeDialog(RESULT_FETCH_ERROR);
                            }
                        });
                dialog = aBuilder.create();
                break;
            case PROGRESS:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.sub_project_search_activity_download_progress));
                pDialog.setCancelable(false);
                pDialog.setIndeterminate(true);
                dialog = pDialog;
                break;
        }

        return dialog;
    }

    @Override
    public void onAsyncTaskFinished(Object sender, Object result) {
        // A non-null result is an error text shown in the error dialog; null means the fetch
        // succeeded and the local view can be listed.
        if (sender == retriever) {
            if (waitingForResultFetch) {
                dismissDialog(PROGRESS);
            }

            retriever = null;
            if (result != null) {
                asyncResult = (String) result;
                showDialog(RESULT_FETCH_ERROR);
            } else {
                createAndSetAdapter();
            }
        }
    }

    @Override
    public void onAsyncTaskProgress(Object sender, Object[] progress) {
    }

    /**
     * Builds each row itself in getView and passes empty from/to mappings, so the base class binds
     * nothing.
     */
    private class SubProjectSearchResultAdapter extends SimpleCursorAdapter {
        private boolean colsInitiated;
        private int colProjectId;
        private int colProjectDesc;
        private int colIsSelected;
        private int colHasChildren;
        private int colPaExists;
        private LayoutInflater inflater;

        public SubProjectSearchResultAdapter(Cursor c) {
            super(SubProjectSearchActivity.this, R.layout.sub_project_list_item, c, new String[] {}, new int[] {});
            setViewBinder(new SubProjectSearchResultAdapterViewBinder());

            inflater = (LayoutInflater) SubProjectSearchActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rows are recycled: a new view gets a TagItem holder whose click listeners are created
         * once, and a reused view takes its holder from the tag. Each call stores the row position
         * on the checkbox and the drill-down button, so the shared listeners know which cursor row
         * was clicked.
         */
        @Override
        public View getView(int pos, View inView, ViewGroup parent) {
            View v;
            TagItem t;
            if (inView == null) {
                v = inflater.inflate(R.layout.sub_project_list_item, null);
                t = new TagItem();
                t.projectId = (TextView)v.findViewById(R.id.sub_project_list_item_project);
                t.projectDesc = (TextView)v.findViewById(R.id.sub_project_list_item_desc);
                t.btnDrillDown = (ImageButton)v.findViewById(R.id.sub_project_list_item_drilldown_button);
                t.btnDrillDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer cPos = (Integer)v.getTag();
                        handleDrillDown(cPos);
                    }
                });
                t.chkSelected = (CheckBox)v.findViewById(R.id.sub_project_list_item_select_checkbox);
                t.chkSelected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer cPos = (Integer)v.getTag();
                        CheckBox cb = (CheckBox)v;
                        handleSelection(cPos,cb.isChecked());
                    }
                });
                v.setTag(t);
            } else {
                v = inView;
                t = (TagItem)v.getTag();
            }
            
            Cursor cursor = getCursor();
            // Column indexes are resolved once per adapter; a new adapter is made for each query,
            // so they match the current cursor.
            if (!colsInitiated) {
                colProjectId = cursor.getColumnIndex("sub_project_id");
                colProjectDesc = cursor.getColumnIndex("description");
                colIsSelected = cursor.getColumnIndex("is_selected");
                colHasChildren = cursor.getColumnIndex("has_children");
                colPaExists = cursor.getColumnIndex("pa_exists");
                colsInitiated = true;
            }

            cursor.moveToPosition(pos);

            
            Integer cursorPos = Integer.valueOf(pos);
            t.chkSelected.setTag(cursorPos);
            t.btnDrillDown.setTag(cursorPos);
            
            t.projectId.setText(cursor.getString(colProjectId));
            t.projectDesc.setText(cursor.getString(colProjectDesc));
            
            // pa_exists decides whether the row can be ticked at all, and the tick state comes
            // from is_selected being 1. INVISIBLE keeps the checkbox's space so the rows stay
            // aligned.
            boolean paExists = cursor.getString(colPaExists).equals("Y");
            if (paExists) {
                t.chkSelected.setVisibility(View.VISIBLE);
                t.chkSelected.setChecked(cursor.getInt(colIsSelected) == 1);
            } else {
                t.chkSelected.setVisibility(View.INVISIBLE);
            }
            
            // GONE frees the space when there is nothing to drill into.
            boolean hasChildren = cursor.getString(colHasChildren).equals("Y");
            if (hasChildren) {
                t.btnDrillDown.setVisibility(View.VISIBLE);
            } else {
                t.btnDrillDown.setVisibility(View.GONE);
            }
            t.btnDrillDown.setEnabled(hasChildren);
            
            return v;
        }
        
        // Views are filled in getView, so binding is a no-op
        private class SubProjectSearchResultAdapterViewBinder implements ViewBinder {

            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                return true;
            }

        }

    }

    /**
     * Holder for a row's child views, stored as the row view's tag.
     */
    class TagItem {
        ImageButton btnDrillDown;
        CheckBox chkSelected;
        TextView projectId;
        TextView  projectDesc;
    }

    @Override
    public void onClick(View v) {
        // Only the project id and description go back to the caller; each ticked sub-project was
        // already saved as it was toggled.
        if (v == btnDone) {
            Intent intent = new Intent();
            intent.putExtra("project_id", projectId);
            intent.putExtra("project_desc", projectDesc);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
