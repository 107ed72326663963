/*
 * Forwards a click on a row's more button to the adapter, which opens that row's popup menu
 * anchored on the button.
 */
package com.solnolia.app.googleread.ui;

import android.view.View;

class MoreButtonClickListener implements View.OnClickListener {
    final SampleAdapter adapter;
    private final ItemViewHolder holder;

    MoreButtonClickListener(SampleAdapter adapter, ItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        adapter.showPopupMenu(holder, holder.moreButton);
    }

}
