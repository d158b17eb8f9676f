/*
 * Caches one named cloud document as a local file and opens it in a viewer app. download fetches a
 * single record whose base64 data field save decodes into the file, while downloadToFile streams
 * the binary response straight to disk. Both methods find the target through getDocumentFile,
 * which tries the external cache, then the internal cache, then the files directory, and refuses
 * names that resolve outside the chosen directory. Failures are logged and passed to the owner's
 * error setter, and toasts appear only when an Activity was supplied. Static helpers split a
 * composite file name on a delimiter into its numbered parts.
 */
package com.draterio.apputils.document;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.draterio.apputils.BinaryCloudResult;
import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.CloudResource;
import com.draterio.apputils.CloudResourceExcludeClassMember;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.R;
import com.draterio.apputils.ResourceProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Document extends CloudResource
{
	private static final int BINARY_DOWNLOAD_BUFFER_SIZE = 10000;
	private static final String TAG = "Document";
	
	/**
	 * getFilePart uses this as a regular expression, and every character in it is literal, so it
	 * matches as plain text.
	 */
	public static final String FILE_PARTS_DELIMITER = "_TOUCHAPPSSPLITTEXT_";
	/**
	 * The backslash escapes the caret, so that as a regular expression it matches a literal caret
	 * rather than start of input.
	 */
	public static final String FILE_NAME_DELIMITER = "\\^";
	
	// resource fields
	private String data;
	/**
	 * data, above, holds the base64 content that save decodes; fileName names both the cloud
	 * record and the local cache file.
	 */
	private String fileName;
	
	// non-resource fields
	@CloudResourceExcludeClassMember private Context context;
	/**
	 * These fields are kept out of the cloud mapping. activity stays null with the Context
	 * constructor, which makes every showToast call do nothing.
	 */
	@CloudResourceExcludeClassMember private Activity activity;
	@CloudResourceExcludeClassMember private DocumentOwnerInterface documentOwner;
	
	public Document(String fileName, DocumentOwnerInterface documentOwner, Context ctx)
	{
		this.fileName = fileName;
		this.documentOwner = documentOwner;
		this.context = ctx;
		this.activity = null;
	}
	
	public Document(String fileName, DocumentOwnerInterface documentOwner, Activity activity)
	{
		this.activity = activity;
		this.fileName = fileName;
		this.documentOwner = documentOwner;
		// Keeps the application context for file and resource access, so it stays usable after the
		// activity finishes.
		this.context = activity.getApplicationContext();
	}
	
	/**
	 * Leaves context null, so a Document built this way cannot resolve its file until download
	 * copies a context onto it.
	 */
	Document()
	{
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Deletes only top-level entries, because File.delete fails on a subdirectory that is not
	 * empty, so such folders stay.
	 */
	public static void cleanDocumentCache(Context context)
	{
		// try to get rid of the old cached files (which could take up a huge amount of space)
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState))
		{
			// clean the external cache, if exists and is mounted
			File externalCache = context.getExternalCacheDir();
			if(externalCache != null)
			{
				for(File f : externalCache.listFiles())
				{
					f.delete();
				}
			}
		}
			
		// clean the internal cache, if exists
		File cache = context.getCacheDir();
		if(cache != null)
		{
			for(File f : cache.listFiles())
			{
				f.delete();
			}
		}
	}

	/**
	 * Returns false whenever getDocumentFile gives null, including when the name would resolve
	 * outside the cache.
	 */
	public boolean isDownloaded()
	{
		File dataFile = getDocumentFile();
		if(dataFile != null && dataFile.exists())
			return true;
		
		return false;
	}

	public void download(String url)
	{
		DocumentProxy proxy = new DocumentProxy(this.context);
		
		CloudRecord requestParam = new CloudRecord();
		requestParam.addParam("Name", this.fileName);
		
		try
		{
			// Limits the query to one record, the first match for Name.
			proxy.setURLParameter("pageSize", "1");
			proxy.setURLParameter("page", "1");
			
			Document[] documents = proxy.get(url, requestParam);
			if(documents.length>0 && !documents[0].hasError())
			{
				Document document = documents[0];
				// The returned instance has only its mapped fields, so the name and context are
				// copied over before save resolves the file.
				document.fileName = this.fileName;
				document.context = this.context;
				
				document.save();
			}
			if(documents.length>0 && documents[0].hasError())
			{
				String errorMsg = documents[0].getError().getErrorText();
				Log.d(TAG, errorMsg);
				
				if(documentOwner != null)
					documentOwner.setErrorFromIFS(errorMsg);
			}
		}
		catch (OfflineException e)
		{
			Log.d(TAG, e.toString());
			if(documentOwner != null)
				documentOwner.setErrorFromIFS("Offline exception");
		}
		catch (CloudException e)
		{
			Log.d(TAG, e.toString());
			if(documentOwner != null)
				documentOwner.setErrorFromIFS("Communication exception: " +e.getMessage());
		}
		catch(OutOfMemoryError e)
		{
			Log.d(TAG, e.toString());
			if(documentOwner != null)
				documentOwner.setErrorFromIFS("Memory exception: " +e.getMessage());
		}
	}

	public void downloadToFile(String url)
	{
		DocumentProxy docProxy = new DocumentProxy(this.context);
		BinaryCloudResult bcr = null;
		
		OutputStream dataFileStream = null;
		InputStream is = null;
		File dataFile = getDocumentFile();
		
		try
		{
			if(dataFile != null)
			{
				// The name is sent as a URL parameter rather than in a request record as in
				// download.
				docProxy.setURLParameter("Name", this.fileName);
				bcr = docProxy.binaryGet(url);
				is = bcr.getInputStream();
				
				// Deletes any existing file first, or creates the missing parent folders so the
				// FileOutputStream can be opened.
				if(dataFile.exists())
				{
					dataFile.delete();
				}
				else
				{
					dataFile.getParentFile().mkdirs();
				}
				
				// If the file cannot be opened, the error is reported here and the copy loop is
				// skipped without throwing, and the input stream is still closed in finally.
				try
				{
					dataFileStream = new FileOutputStream(dataFile);
				}
				catch (IOException e)
				{
					Log.w(TAG, e.toString());
					showToast(R.string.detail_view_storage_error);
					if(documentOwner != null)
						documentOwner.setErrorFromIFS("IO problem: "+ e.getMessage());
				}			
				
				if(dataFileStream!=null)
				{
					int totalSize = 0;
					if(bcr!=null)
					{
						byte[] buffer = new byte[BINARY_DOWNLOAD_BUFFER_SIZE];
						
						while(true)
						{
							int read = is.read(buffer);
							// read returns -1 at end of stream; it gives 0 only for a zero-length
							// buffer, so this test ends the loop only at end of stream.
							if(read<=0)
							{
								break;
							}
							totalSize +=read;
							dataFileStream.write(buffer, 0, read);
						}
					}
					
					// An empty body leaves totalSize at 0, which throws a CloudException. The
					// catch below then reports "Communication exception: " plus the message and
					// deletes the empty file.
					if(totalSize<=0)
					{
						throw new CloudException(context.getString(R.string.empty_data_err));
					}
				}
			} // dataFile!=null
			else 
			{
				showToast(R.string.detail_view_storage_error);
			}
		}
		catch (OfflineException e)
		{
			Log.d(TAG, e.toString());
			if(documentOwner != null)
				documentOwner.setErrorFromIFS("Offline exception");
			
			// Each catch removes the partial file, so isDownloaded stays false after a failed
			// transfer.
			if(dataFile!=null && dataFile.exists())
			{
				dataFile.delete();
			}
		}
		catch (CloudException e)
		{
			Log.d(TAG, e.toString());
			if(documentOwner != null)
				documentOwner.setErrorFromIFS("Communication exception: "+ e.getMessage());
			
			if(dataFile!=null && dataFile.exists())
			{
				dataFile.delete();
			}
		}
		catch(OutOfMemoryError e)
		{
			Log.d(TAG, e.toString());
			if(documentOwner != null)
				documentOwner.setErrorFromIFS("Memory exception: "+ e.getMessage());
			
			if(dataFile!=null && dataFile.exists())
			{
				dataFile.delete();
			}
		}
		catch(IllegalStateException e)
		{
			if(documentOwner != null)
				documentOwner.setErrorFromIFS("Illegal state: "+ e.getMessage());
			
			Log.d(TAG, e.toString());
			
			if(dataFile!=null && dataFile.exists())
			{
				dataFile.delete();
			}
		}
		catch(IOException e)
		{
			if(documentOwner != null)
				documentOwner.setErrorFromIFS("IO problem: "+ e.getMessage());
			
			Log.d(TAG, e.toString());
			
			if(dataFile!=null && dataFile.exists())
			{
				dataFile.delete();
			}
		}
		finally
		{
			if(dataFileStream!=null)
			{
				try
				{
					dataFileStream.close();
				}
				catch(IOException e)
				{
					Log.w(TAG, e.toString());
				}
			}
			if(is!=null)
			{
				try
				{
					is.close();
				}
				catch(IOException e)
				{
					Log.w(TAG, e.toString());
				}
			}
		}
	}

	public void open()
	{
		File dataFile = getDocumentFile();
		
		if(dataFile != null && dataFile.exists())
		{
			Uri targetUri = Uri.fromFile(dataFile);
			
			// A name with no known extension gives a null mimetype, and the no-viewer message then
			// shows it as "null".
			String extension = MimeTypeMap.getFileExtensionFromUrl(targetUri.toString()).toLowerCase();
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(targetUri, mimetype);
			// The flag is needed because context is the application context or a plain Context,
			// not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			try
			{
				context.startActivity(intent);		
			}
			catch (ActivityNotFoundException e)
			{
				showToast(String.format(context.getString(R.string.detail_view_noviewer_error), mimetype));
			}
		}
	}
	
	/**
	 * Posts the toast to the UI thread, because downloads may run on another thread. It skips the
	 * toast when no activity was given or the activity is finishing.
	 */
	private void showToast(final String toastMessage)
	{
		if(this.activity != null)
		{
			this.activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(!activity.isFinishing())
					{
						Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	private void showToast(final int id)
	{
		if(this.activity != null)
		{
			this.activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(!activity.isFinishing())
					{
						Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	public void delete()
	{
		File dataFile = getDocumentFile();
		
		if(dataFile != null && dataFile.exists())
			dataFile.delete();
	}
	
	/**
	 * Copies a bundled raw resource into the document's file in 1000-byte chunks. On an
	 * IOException it only logs and shows a toast, and the owner is not told.
	 */
	public void saveFromRawResource(int rawResId)
	{
		File dataFile = getDocumentFile();
		if(dataFile!=null)
		{
			if(dataFile.exists())
				dataFile.delete();
			else
				dataFile.getParentFile().mkdirs();
			
			OutputStream dataFileStream = null;
			InputStream is = null;
			try
			{
				try
				{
					dataFileStream = new FileOutputStream(dataFile);
					is = this.context.getResources().openRawResource(rawResId);
					byte[] buffer = new byte[1000];
					while(true)
					{
						int size = is.read(buffer);
						if(size==-1)
						{
							break;
						}
						dataFileStream.write(buffer, 0, size);
					}
				}
				catch (IOException e)
				{
					Log.w(TAG, e.toString());
					showToast(R.string.detail_view_storage_error);
				}
			}
			finally
			{
				if(dataFileStream!=null)
				{
					try
					{
						dataFileStream.close();
					}
					catch(IOException e)
					{
						Log.w(TAG, e.toString());
					}
				}
				if(is!=null)
				{
					try
					{
						is.close();
					}
					catch(IOException e)
					{
						Log.w(TAG, e.toString());
					}
				}
			}
		}
	}
	/**
	 * Decodes the whole data string at once; Base64.DEFAULT accepts line breaks in the text.
	 */
	private void save()
	{
		File dataFile = getDocumentFile();
		if(dataFile!=null)
		{
			if(dataFile.exists())
				dataFile.delete();
			else
				dataFile.getParentFile().mkdirs();
			
			OutputStream dataFileStream = null;
			try
			{
				dataFileStream = new FileOutputStream(dataFile);
				dataFileStream.write(Base64.decode(this.data, Base64.DEFAULT));
			}
			catch (IOException e)
			{
				Log.w(TAG, e.toString());
				showToast(R.string.detail_view_storage_error);
				// A partly written file would count as downloaded.
				dataFile.delete();
				if(documentOwner != null)
					documentOwner.setErrorFromIFS("IO problem: "+ e.getMessage());
			}
			finally
			{
				if(dataFileStream!=null)
				{
					try
					{
						dataFileStream.close();
					}
					catch(IOException e)
					{
						Log.w(TAG, e.toString());
					}
				}
			}
		}
	}
	
	private File getDocumentFile()
	{
		File file = null;
		
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState))
		{
			// save to the external cache, if exists and is mounted
			File externalCache = this.context.getExternalCacheDir();
			if(externalCache != null)
			{
				file = resolveInCache(externalCache, this.fileName);
			}
		}
		
		// Runs when external storage is unmounted, has no cache directory, or rejected the name.
		// For example, with no external cache and an internal cache present, the file goes to the
		// internal cache.
		if(file == null)
		{
			// save to the internal cache, if exists
			File cache = this.context.getCacheDir();
			if(cache != null)
			{
				file = resolveInCache(cache, this.fileName);
			}
			else
			{
				// no cache, save to the data directory
				cache = this.context.getFilesDir();
				if(cache != null)
				{
					file = resolveInCache(cache, this.fileName);
				}
				else
				{
					file = null;
					showToast(R.string.detail_view_storage_error);
				}
			}
		}
		
		return file;
	}

	/**
	 * Compares canonical paths so that ".." or a symbolic link cannot lead outside base. The
	 * trailing separator stops base "/cache" from accepting "/cache2/x". A name such as "../x" or
	 * an empty name, which resolves to base itself, returns null.
	 */
	private static File resolveInCache(File base, String name)
	{
		File file = new File(base, name);
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if(filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
			{
				return file;
			}
		}
		catch(IOException e)
		{
			Log.w(TAG, e.toString());
		}
		return null;
	}

	public DocumentOwnerInterface getDocumentOwner()
	{
		return this.documentOwner;
	}
	
	
	/**
	 * The composite name holds, in order: class, number, sheet, revision, file number with
	 * extension, and title, at parts 0 to 5.
	 */
	public static String getDocClass(String fileName)
	{
		return getFilePart(fileName, 0);
	}
	
	public static String getDocNo(String fileName)
	{
		return getFilePart(fileName, 1);
	}
	
	public static String getDocSheet(String fileName)
	{
		return getFilePart(fileName, 2);
	}
	
	public static String getDocRev(String fileName)
	{
		return getFilePart(fileName, 3);
	}
	
	/**
	 * Splits part 4 at its first dot. For example, "12.pdf" gives file number "12", and
	 * getDocExtension gives ".pdf" with the dot included.
	 */
	public static String getDocFileNo(String fileName)
	{
		String fileNoAndExtension = getFilePart(fileName, 4);
		
		int indexOfDot = fileNoAndExtension.indexOf(".");
		return fileNoAndExtension.substring(0, indexOfDot);
	}
	
	public static String getDocExtension(String fileName)
	{
		String fileNoAndExtension = getFilePart(fileName, 4);
		
		int indexOfDot = fileNoAndExtension.indexOf(".");
		return fileNoAndExtension.substring(indexOfDot);
	}
	
	public static String getDocTitle(String fileName)
	{
		return getFilePart(fileName, 5);
	}
	
	/**
	 * split drops trailing empty strings, so a part that is missing or empty at the end returns
	 * null. For example, "A_TOUCHAPPSSPLITTEXT_B" gives "B" for part 1 and null for part 2.
	 */
	private static String getFilePart(String filename, int part)
	{
		String[] parts = filename.split(FILE_PARTS_DELIMITER);
		
		if(parts!=null && parts.length>part)
		{
			return parts[part];
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Binds ResourceProxy to Document, passing a blank instance made by the package-private
	 * constructor.
	 */
	private class DocumentProxy extends ResourceProxy<Document>
	{
		DocumentProxy(Context context)
		{
			super(context, new Document());
		}
	}
}
