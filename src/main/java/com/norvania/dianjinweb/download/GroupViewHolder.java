/*
 * Holds the arrow and title views of one group row, so they are looked up only once.
 */
package com.norvania.dianjinweb.download;

import android.widget.ImageView;
import android.widget.TextView;

class GroupViewHolder {
	ImageView arrowView;
	TextView titleView;
}
