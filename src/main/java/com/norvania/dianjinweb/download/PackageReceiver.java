/*
 * A broadcast receiver for package events. It forwards each install to the manager's install
 * handling and each removal to its installed-state refresh.
 */
package com.norvania.dianjinweb.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the manager when a package is installed or removed.
 */
public class PackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A package broadcast carries a package: URI, so the scheme-specific part is the package
		// name.
		String packageName = intent.getData().getSchemeSpecificPart();
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			DownloadManager.getInstance().onInstalled(context, packageName);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			// A removal only refreshes installed states; other actions are ignored.
			DownloadManager.getInstance().updateInstalledState(context, packageName);
		}
	}
}
