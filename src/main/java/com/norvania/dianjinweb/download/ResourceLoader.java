/*
 * Reads an image from assets/<dir>/<name> into a Drawable. It returns null when the asset can't be
 * opened, and the stream is closed either way.
 */
package com.norvania.dianjinweb.download;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images of the module, read from the app's assets.
 */
public class ResourceLoader {

	public static Drawable loadDrawable(Context context, String dir, String name) {
		try {
			InputStream in = context.getAssets().open(dir + "/" + name);
			try {
				return Drawable.createFromStream(in, name);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
