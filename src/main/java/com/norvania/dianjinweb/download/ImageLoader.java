/*
 * A singleton that fetches an image from a URL and decodes it. The whole network read blocks the
 * calling thread, so it must not run on the UI thread.
 */
package com.norvania.dianjinweb.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoader {

	private static ImageLoader instance;

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * Loads the image over HTTP on the caller's thread; null when it can't be had. Nothing is
	 * cached, so the flag changes nothing here.
	 */
	public Bitmap loadBitmap(String url, boolean cache) {
		// A null or empty URL returns null without touching the network.
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		try {
			InputStream in = new URL(url).openStream();
			try {
				// decodeStream gives null for data it can't decode, and that null is returned as
				// is.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
