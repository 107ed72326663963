/*
 * Saves one serializable object per file path with Java serialization and reads it back. get
 * returns null for a missing file or for any failure to read or deserialize, and logs the failure.
 * put logs a failed write and drops it. Neither method passes an exception to its caller.
 */
package com.norvania.dianjinweb.download;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serialized object per file.
 */
public class CacheStore {

	public static Object get(String path) {
		File file = new File(path);
		// A directory or a missing path gives null before any stream is opened.
		if (!file.isFile()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w("CacheStore", "read " + path, e);
			return null;
		}
	}

	/**
	 * Writes beside the file and then renames, so that a reader never sees half a file.
	 */
	public static void put(String path, Object value) {
		File file = new File(path);
		// The temporary file is the target path plus ".tmp", so it sits in the same folder as the
		// target.
		File temp = new File(path + ".tmp");
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
			try {
				out.writeObject(value);
			} finally {
				out.close();
			}
			temp.renameTo(file);
		} catch (Exception e) {
			Log.w("CacheStore", "write " + path, e);
		}
	}
}
