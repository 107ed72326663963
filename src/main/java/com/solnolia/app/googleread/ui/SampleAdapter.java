/*
 * Backs the samples list with an in-memory list of sentences and recycles row views through
 * ItemViewHolder tags. Each bind wires the row's more button, which leads to showPopupMenu. The
 * popup's listener then calls back into the owning fragment for edit and copy, or into
 * confirmDelete, whose dialog result returns to the fragment as request 300. The fragment in turn
 * calls addSentence and removeSentence, which change the list under a lock and then refresh the
 * view.
 */
package com.solnolia.app.googleread.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnolia.app.googleread.R;
import com.solnolia.app.googleread.model.Sentence;
import com.solnolia.app.googleread.widget.PopupMenuHelper;

import java.util.List;

class SampleAdapter extends BaseAdapter {
    final SamplesFragment fragment;
    List<Sentence> sentences;
    Context context;
    /**
     * Guards only the list mutations; getCount and getView read the list without it.
     */
    private final Object lock = new Object();
    LayoutInflater inflater;
    PopupMenuItemListener menuListener;


    public SampleAdapter(SamplesFragment fragment, Context context, List sentences) {
        this.fragment = fragment;
        this.sentences = sentences;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    final void showPopupMenu(ItemViewHolder holder, View moreButton) {
        PopupMenuHelper popupMenu = new PopupMenuHelper(fragment.getActivity(), moreButton);
        MenuInflater inf = popupMenu.getMenuInflater();
        inf.inflate(R.menu.my_popup, popupMenu.getMenu());
        // Created once and reused for every popup; setHolder retargets it to the row just clicked.
        if (menuListener == null) {
            menuListener = new PopupMenuItemListener(this);
        }
        menuListener.setHolder(holder);
        popupMenu.setOnMenuItemClickListener(menuListener);
        popupMenu.show();
    }

    public void removeSentence(int index) {
        synchronized (lock) {
            sentences.remove(index);
        }
        notifyDataSetChanged();
    }

    public void addSentence(Sentence s) {
        synchronized (lock) {
            // Inserting at index 0 puts the newest sentence at the top of the list.
            sentences.add(0, s);
        }
        notifyDataSetChanged();
    }

    public void bindMoreButton(ItemViewHolder holder) {
        holder.moreButton.setOnClickListener(new MoreButtonClickListener(this, holder));
    }

    public void confirmDelete(ItemViewHolder holder) {
        DialogFragment dialog = new ConfirmDialog();
        Bundle data = new Bundle();
        data.putString("title", fragment.getResources().getString(R.string.delete));
        data.putString("message", fragment.getResources().getString(R.string.confirm_to_delete));
        // The row position goes along so the fragment can remove the same list index once the user
        // confirms; request code 300 routes the answer to the fragment's onActivityResult.
        data.putInt("index", holder.position);
        data.putSerializable("sentence", holder.sentence);
        dialog.setArguments(data);
        dialog.setTargetFragment(fragment, 300);
        dialog.show(fragment.getFragmentManager(), "YesNoDialog");
    }

    @Override
    public int getCount() {
        return sentences.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the Sentence; callers read the sentence from the row's
        // holder instead.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        Sentence s = sentences.get(position);
        ItemViewHolder holder;
        // A null view means a fresh row, which is inflated and given a new holder as its tag;
        // otherwise the recycled row's holder is reused and rebound below.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.list_item, null);
            holder = new ItemViewHolder(this);
            holder.text = (TextView) contentView.findViewById(R.id.txtv);
            holder.moreButton = (ImageButton) contentView.findViewById(R.id.moreBtn);
            contentView.setTag(holder);
        } else {
            holder = (ItemViewHolder) contentView.getTag();
        }
        holder.sentence = s;
        holder.text.setText(s.text);
        holder.position = position;
        bindMoreButton(holder);
        return contentView;
    }

}
