/*
 * Builds timestamped file paths, prepares and reads files on external storage, and deletes, sizes
 * or checks plain files. createExternalStorageFile and getFile check that external storage is
 * mounted first and throw IOException if it is not. The other methods call File directly without
 * that check.
 */
package com.draterio.apputils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

/** 
 * Handles all the SD card handling which is required for an app storing files in the SD card.
 */
public class SDCardHandler {
	/**
	 * Generates dynamic file name <PREFIX>_yyyyMMddHHmmss.
	 *  
	 * @param filePrefix
	 * @param extension
	 * @return
	 * @throws IOException
	 */
	public static String createUniqueFileName(String path, String filePrefix, String extension) throws IOException {
		StringBuilder builder = new StringBuilder();
		
		// A new formatter is created on each call and uses the default time zone. The timestamp
		// has one-second resolution, so two calls within the same second with the same path and
		// prefix return the same name.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String timeString = format.format(System.currentTimeMillis());
		
		// An empty path becomes "//" here, which the final replace reduces to "/".
		if (!path.startsWith("/")) {
			builder.append("/");
		}
		builder.append(path).append("/");
		builder.append(filePrefix);
		if (!filePrefix.endsWith("_")) {
			builder.append("_");
		}
		builder.append(timeString);
		if (!extension.startsWith(".")) {
			builder.append(".");
		}
		builder.append(extension);
		
		// With path "data/", prefix "img" and extension "jpg", the builder holds
		// "/data//img_<ts>.jpg", and this replace yields "/data/img_<ts>.jpg". Matches do not
		// overlap, so "///" only shrinks to "//".
		return builder.toString().replaceAll("//", "/");
	}

	public static void deleteFile(String absoluteFileName) {
		File fileToDelete = new File(absoluteFileName);
		// A missing file is a no-op.
		if (fileToDelete.exists()) {
			if (fileToDelete.isDirectory()) {
				String [] list = fileToDelete.list();
				if (list.length > 0) {
					// A non-empty directory raises an exception rather than being passed to
					// delete.
					throw new IllegalStateException("Directory must be empty before removal");
				}
			}
			fileToDelete.delete();	
		}
	}
	
	public static long getFileSize(String absoluteFileName) {
		File file = new File(absoluteFileName);
		if (file.exists() && !file.isDirectory()) {
			return file.length();
		} else {
			// Missing paths and directories both report 0, the same as an empty file.
			return 0L;
		}
	}
	
	public static boolean fileExists(String absoluteFileName) {
		File file = new File(absoluteFileName);
		return file.exists();
	}
	
	/**
	 * Creates external storage file and returns the path to the requested file.
	 * @return the path to the file on the external storage.
	 * @throws IOException when SD card is not mounted or owner directories could not be created.
	 */
	public static String createExternalStorageFile(String relPath) throws IOException {
		StringBuilder fpath = new StringBuilder();
		fpath.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		
		if (!relPath.startsWith("/")) {
			fpath.append("/");
		}
		fpath.append(relPath);
		
		String path = fpath.toString();
		String extStorageState = Environment.getExternalStorageState();
		
		if (!extStorageState.equals(Environment.MEDIA_MOUNTED)) {	
			throw new IOException("SD Card is not mounted.  It is " + extStorageState + ".");
		}
		
		// Only the parent directories are made; the file itself is not created, so the returned
		// path may not exist yet.
		File directory = new File(path).getParentFile();
		// exists is tested first because mkdirs returns false for a directory that is already
		// there.
		if (!directory.exists() && !directory.mkdirs()){
			throw new IOException("Path to file could not be created.");	
		}
		
		return path;
	}
	
	public static byte[] getFile(String filePath) throws IOException {
		// Serves as the 1024-byte read buffer, and is then replaced at the end by the whole file
		// content.
		byte[] dataArray = new byte[1024];
		String extStorageState = Environment.getExternalStorageState();
		
		if (!extStorageState.equals(Environment.MEDIA_MOUNTED)) {	
			throw new IOException("SD Card is not mounted.  It is " + extStorageState + ".");
		}
		
		try {
			File file  = new File(filePath);
			// A missing path or a directory returns null rather than throwing.
			if (file.exists() && !file.isDirectory()) {
				FileInputStream fis = new FileInputStream(file);
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					int nBytes = 0;

					while((nBytes = fis.read(dataArray, 0, dataArray.length)) != -1) {
						bos.write(dataArray, 0, nBytes);
					}

					dataArray = bos.toByteArray();
				} finally {
					// Closes the stream even when a read fails.
					fis.close();
				}
				return dataArray;
			}
			else return null;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
	}
}
