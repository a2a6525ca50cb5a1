package com.quanetix.android.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base for images held as files in the temp "images/" directory. Subclasses set fileName and
 * fileUri.
 */
public abstract class ContentImage {

	protected String fileName = null;
	protected Uri fileUri = null;
	static final String IMAGE_DIR_NAME = "images/";

	/**
	 * Supply a BitmapDrawable of the image, or null if the image file does not exist
	 * 
	 * @throws IOException
	 * @throws NullPointerException if the image cannot be decoded
	 */
	public BitmapDrawable getBitmapDrawable(Context context)
			throws IOException, NullPointerException {

		String filePath = UBActivity.getDataTempDir(context);
		// Unlike the subclasses, which use new File(dir, child), this joins the path by plain
		// string concatenation.
		String imagePath = filePath + IMAGE_DIR_NAME;

		File imagesDir = new File(imagePath);
		File imageFile = new File(imagesDir, fileName);

		BitmapDrawable bitmapDrawable = null;
		if (imageFile.exists()) {
			FileInputStream fis = new FileInputStream(imageFile);
			int len;
			byte[] buf;
			try {
				len = (int) imageFile.length();
				buf = new byte[len];
				fis.read(buf);
			} finally {
				fis.close();
			}

			// A decode failure is reported as NullPointerException, which setImageView() swallows.
			Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, len);
			if (bmp != null)
				bitmapDrawable = new BitmapDrawable(context.getResources(),
						bmp);
			else
				throw new NullPointerException("Could not decode image "
						+ fileName);
		}
		return bitmapDrawable;
	}

	/**
	 * Supply an image URI
	 */
	public String getFullFileName(Context context) {
		// fileUri is null when SQLStyleImage found no record for its category.
		return fileUri.toString();
	}

	/**
	 * Supply an imageView with the image; returns false if none can be
	 * located/loaded.
	 * 
	 */
	public boolean setImageView(ImageView iv) {
		BitmapDrawable bd = null;

		// A missing file, a read error or an undecodable file all end as a false return.
		try {
			bd = getBitmapDrawable(iv.getContext());
		} catch (NullPointerException | IOException e) {
		}
		boolean hasImage = false;

		if (bd != null) {
			iv.setImageDrawable(bd);
			hasImage = true;
		}
		return hasImage;
	}


	public Uri getFileUri() {
		return fileUri;
	}

}
