/*
 * Extracts images held in resource-database blobs to files under the images folder of the app's
 * temp data dir, and parses the colon-separated image link strings used by the web view.
 */
package com.quanetix.android.images;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BundleImage extends ContentImage {


	public BundleImage(Context context, String fileName, int fileNum, int size,
			int offset) throws NullPointerException, IOException {
		super();
		try {
			this.fileName = fileName;

			File filesDir = new File(UBActivity.getDataTempDir(context));
			File imageFile = new File(filesDir, IMAGE_DIR_NAME + fileName);
			fileUri = Uri.fromFile(imageFile);

			// An existing file is reused as it is, so the blob is read only on the first request
			// for a given file name.
			if (!imageFile.exists()) {

				ResourceRec rec = ResourceDB.getResourceDB(context)
						.getResourceByID(context, fileNum);
				if (rec == null)
					throw new NullPointerException("Resource ID " + fileNum
							+ " could not be found.");

				// copy the bytes to a new array, then extract the image itself
				// to this file
				File imageDir = new File(filesDir, IMAGE_DIR_NAME);
				imageDir.mkdirs();

				// Copies size bytes starting at offset in the resource blob; arraycopy throws
				// IndexOutOfBoundsException if offset plus size runs past the end of the blob.
				byte[] data = new byte[size];
				System.arraycopy(rec.getBlob(), offset, data, 0, size);

				FileOutputStream fos = new FileOutputStream(imageFile);
				fos.write(data);
				fos.flush();
				fos.close();
			}

		} catch (IOException ioe) {
			Log.e("ub", "new Image: " + ioe);
			throw ioe;

		}

	}
	
	public static boolean isProperImageUrl(String url){
		// split drops trailing empty pieces, so "img:a:" gives two parts and fails the test.
		String[] result = url.split(":");
		return result.length == 3;
	}


	public static String[] processImageUrl(String url) {
		String[] result = url.split(":");
		if(result != null){
			int lastStr = result.length - 1;
			// Only the last part is cut at its first slash, e.g. "img:abc:12/x" becomes {"img",
			// "abc", "12"}.
			int slashLoc = result[lastStr].indexOf('/');
			if(slashLoc != -1)
				result[lastStr] = result[lastStr].substring(0, slashLoc);
		}
		
		return result;
	}
	
	
	// Deletes the images directory
	public static void deleteImagesDir(Context context){
		File filesDir = new File(UBActivity.getDataTempDir(context));
		File imageDir = new File(filesDir, IMAGE_DIR_NAME);
		
		UBActivity.deleteDir(imageDir);
	}
}
