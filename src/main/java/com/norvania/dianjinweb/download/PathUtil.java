/*
 * Builds the module's folders under the app's private files folder, such as
 * <files>/dianjin/download for downloads.
 */
package com.norvania.dianjinweb.download;

import android.content.Context;

public class PathUtil {

	public static String getBasePath(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/dianjin/";
	}

	public static String getDownloadDir(Context context) {
		return getBasePath(context) + "download";
	}
}
