package com.draterio.apputils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * This interface is used by the {@link DownloadFileTask} class and is used to keep the list
 * of running download tasks.
 * 
 */
public interface DownloadManagerAppInterface {
	/**
	 * Implicitly public static final, so one list is shared by all implementations.
	 */
	List<DownloadFileTask> downloadFileTasksQueue = new ArrayList<DownloadFileTask>();
	List<DownloadFileTask> getDownloadFileTasksQueue();
}
