package com.obleria.droidlfv2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	private static final String TAG = "ImageUtils";

	/**
	 * Writes srcPath to dstPath as a JPEG of the given quality (0-100), scaled down to width pixels
	 * wide with the aspect ratio kept. A picture already narrower keeps its size. Returns false,
	 * after logging, when the source cannot be read or the destination written.
	 */
	public static boolean scaleByWidth(String srcPath, String dstPath, int width, int jpegQuality) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			Log.e(TAG, "Unable to read image: " + srcPath);
			return false;
		}

		// Decode at the largest power-of-two reduction that still leaves at least width pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (bounds.outWidth / (options.inSampleSize * 2) >= width) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			Log.e(TAG, "Unable to decode image: " + srcPath);
			return false;
		}

		Bitmap scaled = bitmap;
		if (bitmap.getWidth() > width) {
			int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
			scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dstPath);
			return scaled.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
		} catch (IOException e) {
			Log.e(TAG, "Unable to write image: " + dstPath, e);
			return false;
		} finally {
			FileUtils.close(out);
			if (scaled != bitmap) scaled.recycle();
			bitmap.recycle();
		}
	}
}
