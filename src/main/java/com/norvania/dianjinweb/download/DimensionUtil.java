/*
 * Converts density-independent pixels to device pixels, rounding to the nearest whole pixel: 5 dp
 * at density 1.5 gives 7.5 plus 0.5, which is 8.
 */
package com.norvania.dianjinweb.download;

import android.content.Context;

public class DimensionUtil {

	public static int dpToPx(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
