/*
 * Fixed ARGB colours of the download list: group background, divider and text.
 */
package com.norvania.dianjinweb.download;

public class Theme {

	public static class ThemeColor {
		public static final int groupBackground = 0xFFE3ECF5;
		public static final int dividerColor = 0xFFB0BCC8;
		public static final int textColor = 0xFF1F2A36;
	}
}
