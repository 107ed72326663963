/*
 * Handles the choice made in a row's popup menu. Edit opens the fragment's input dialog for the
 * row's sentence, copy puts its text on the clipboard and shows a toast, and delete asks the
 * adapter for confirmation. The adapter reuses one instance and sets the holder before each menu
 * is shown.
 */
package com.solnolia.app.googleread.ui;

import android.view.MenuItem;

import com.solnolia.app.googleread.R;
import com.solnolia.app.googleread.util.Toaster;
import com.solnolia.app.googleread.widget.OnPopupMenuItemClickListener;

class PopupMenuItemListener implements OnPopupMenuItemClickListener {
    ItemViewHolder holder;
    final SampleAdapter adapter;

    PopupMenuItemListener(SampleAdapter sampleAdapter) {
        this.adapter = sampleAdapter;
    }

    /**
     * The adapter calls this on every showPopupMenu, so the reused listener acts on the row that
     * was clicked last.
     */
    public void setHolder(ItemViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_edit:
                adapter.fragment.showInputDialog(holder.sentence);
                break;
            case R.id.action_copy:
                Toaster.copyToClipboard(adapter.fragment.getActivity(), adapter.fragment.getResources().getString(R.string.clipboard_content_label), holder.sentence.text);
                Toaster.show(adapter.fragment.getActivity(), R.string.copy_to_clipboard_already);
                break;
            case R.id.action_delete:
                adapter.confirmDelete(holder);
                break;

            default:
                break;
        }
        return false;
    }
}
