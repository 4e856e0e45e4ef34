/*
 * Converts pictures between Android Bitmaps and the base64 text the API carries, decoding through
 * BitmapFactory and encoding as JPEG.
 */
package com.tellaza.lighthouse.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Pictures travel through the API as base64 text of the image file.
 */
public class ImageTools {

	public static Bitmap parseBitmapFromAPI(String base64) {
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static String encodeBitmapForAPI(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 90 JPEG is lossy, and NO_WRAP keeps the base64 free of line breaks.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
	}
}
