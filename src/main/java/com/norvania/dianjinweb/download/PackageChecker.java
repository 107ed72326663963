/*
 * A singleton that asks the package manager whether a package is present. isInstalled is true only
 * when getPackageInfo returns something other than null.
 */
package com.norvania.dianjinweb.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageChecker {

	private static PackageChecker instance;

	public static synchronized PackageChecker getInstance() {
		if (instance == null) {
			instance = new PackageChecker();
		}
		return instance;
	}

	/**
	 * Null when the package is not installed or not named.
	 */
	public PackageInfo getPackageInfo(Context context, String packageName) {
		if (packageName == null) {
			return null;
		}
		try {
			// Flags 0 asks for the basic package info only. A missing package raises
			// NameNotFoundException, which becomes null.
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public boolean isInstalled(Context context, String packageName) {
		return getPackageInfo(context, packageName) != null;
	}
}
