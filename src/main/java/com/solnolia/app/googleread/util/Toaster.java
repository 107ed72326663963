/*
 * Static helpers for user feedback: a short toast from a string resource, a debug log line under
 * one fixed tag, and plain text put on the system clipboard.
 */
package com.solnolia.app.googleread.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Toaster {

    private static final String TAG = "GoogleRead";

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever clip was there before.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
