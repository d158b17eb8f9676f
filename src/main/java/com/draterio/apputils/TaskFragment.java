package com.draterio.apputils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A simple example how an {@link AsyncTask} can communicate with its owner
 * (typically an {@link Activity}) via a retained {@link TaskFragment}. The
 * communication (e.g. publishing results) is implemented using callback
 * methods. Furthermore, the TaskFragment class hides the calling of the
 * <code>execute</code> method that starts the task, until the UX element
 * calling the task is inflated and ready for receiving callback messages.
 *
 * Called must implement the {@link TaskExecutor} interface which does the
 * work in an AsyncTask and must implement {@link TaskCallbacks} that receives
 * the callback messages on e.g. progress messages, task finished, etc.
 *
 * @param ParamsType the type of parameters sent to the task upon execution. 
 * @param ProgressType the type of progress units published during the background computation. 
 * @param ResultType the type of the result of the background computation. 
 *
 */
public class TaskFragment<ParamsType, ProgressType, ResultType> extends Fragment {
	/**
	 * Created once in onCreate and kept with the retained fragment across configuration changes.
	 */
	private GenericTask mTask;
	private TaskCallbacks<ParamsType, ProgressType, ResultType> mCallbacks;

    /**
     * Callback interface through which the fragment will report the task's
     * progress and results back to the {@link Activity}.
     */
    public interface TaskCallbacks<ParamsType, ProgressType, ResultType> {
		void onPreExecute();
		void onProgressUpdate(ProgressType progress);
		void onCancelled();
		void onPostExecute(ResultType result);
		TaskExecutor<ParamsType, ResultType> getExecutor();
    }

    /**
     * This interface is implemented by the calling {@link Activity}. It contains
     * the method that runs in a background thread.
     */
    public interface TaskExecutor<ParamsType, ResultType> {
		ResultType execute(ParamsType... params);
    }
    
    /**
     * Hold a reference to the {@link Activity} that implements {@link TaskCallbacks}.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement TaskCallbacks, otherwise this cast throws
        // ClassCastException.
        mCallbacks = (TaskCallbacks<ParamsType, ProgressType, ResultType>) activity ;
    }

    /**
     * This method will only be called once when the retained
     * {@link TaskFragment} is started for the first time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // Create and execute the background task.
        mTask = new GenericTask();
        // Started with no parameters, so the executor always receives an empty params array.
        mTask.execute();
    }

    /**
     * Set the callback to null so we don't accidentally leak the
     * {@link Activity} instance.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks that arrive between detach and the next attach are dropped because of the null
        // checks below.
        mCallbacks = null;
    }

    /**
     * A dummy implementation of an {@link AsyncTask} that holds no state and does not
     * manipulate the UI directly. When the task has progress, it calls back to its
     * {@link TaskCallbacks} object (if defined) through the fragment's
     * {@link TaskCallbacks} interface. The {@link TaskCallbacks}
     * object will (if defined) be notified when the task has finished.
     */
    private class GenericTask extends AsyncTask<ParamsType, ProgressType, ResultType> {
		// Taken on the main thread while the activity is attached; a detach may clear mCallbacks
		// before the background work reads it.
		private final TaskExecutor<ParamsType, ResultType> mExecutor = mCallbacks.getExecutor();

		@Override
		protected void onPreExecute() {
		    if (mCallbacks != null) {
		    	mCallbacks.onPreExecute();
		    }
		}
	
		@Override
		protected ResultType doInBackground(ParamsType... params) {
		    return mExecutor.execute(params);
		}
	
		@Override
		protected void onProgressUpdate(ProgressType... percent) {
		    if (mCallbacks != null) {
		    	// Only the first published progress value is forwarded.
		    	mCallbacks.onProgressUpdate(percent[0]);
		    }
		}
	
		@Override
		protected void onCancelled() {
		    if (mCallbacks != null) {
		    	mCallbacks.onCancelled();
		    }
		}
	
		@Override
		protected void onPostExecute(ResultType result) {
		    if (mCallbacks != null) {
		    	mCallbacks.onPostExecute(result);
		    }
		}
    }
}
