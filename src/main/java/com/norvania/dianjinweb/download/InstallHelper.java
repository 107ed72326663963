/*
 * Starts the system package installer for an apk path, or launches an installed app by its package
 * name. FLAG_ACTIVITY_NEW_TASK lets both calls work from a non-activity context such as the
 * application.
 */
package com.norvania.dianjinweb.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class InstallHelper {

	public static void install(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void open(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
