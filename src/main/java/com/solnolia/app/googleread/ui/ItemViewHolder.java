/*
 * Holds one list row's views along with the sentence and position it currently shows, so that
 * clicks and menus can act on that row.
 */
package com.solnolia.app.googleread.ui;

import android.widget.ImageButton;
import android.widget.TextView;

import com.solnolia.app.googleread.model.Sentence;

class ItemViewHolder {
    int position;
    final SampleAdapter adapter;
    ImageButton moreButton;
    TextView text;
    Sentence sentence;

    ItemViewHolder(SampleAdapter sampleAdapter) {
        this.adapter = sampleAdapter;
    }
}
