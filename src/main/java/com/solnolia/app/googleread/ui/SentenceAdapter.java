/*
 * A BaseAdapter that shows a fixed Sentence array in list_item rows, reusing recycled rows through
 * a holder stored as the view's tag. Each bind puts the sentence and its position into the holder,
 * so a click handler reading the tag sees the row's current data.
 */
package com.solnolia.app.googleread.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnolia.app.googleread.R;
import com.solnolia.app.googleread.model.Sentence;

/**
 * Read-only rows over a fixed array. The poems are not stored, so their more button is hidden.
 */
class SentenceAdapter extends BaseAdapter {
    final PoemListFragment fragment;
    final Sentence[] sentences;
    LayoutInflater inflater;

    SentenceAdapter(PoemListFragment fragment, Context context, Sentence[] sentences) {
        this.fragment = fragment;
        this.sentences = sentences;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return sentences.length;
    }

    @Override
    public Object getItem(int i) {
        return sentences[i];
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, which works because the array never changes.
        return i;
    }

    /**
     * The holder is the row's tag, as SampleItemClickListener reads it.
     */
    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        ItemViewHolder holder;
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.list_item, null);
            // The holder is made once per inflated row and is reused along with that row.
            holder = new ItemViewHolder(null);
            holder.text = (TextView) contentView.findViewById(R.id.txtv);
            holder.moreButton = (ImageButton) contentView.findViewById(R.id.moreBtn);
            // Hidden once at inflation; recycled rows stay hidden because binding never shows the
            // button.
            holder.moreButton.setVisibility(View.GONE);
            contentView.setTag(holder);
        } else {
            holder = (ItemViewHolder) contentView.getTag();
        }
        // Bound again on every call, since a recycled view still holds the previous row's sentence
        // and position.
        holder.sentence = sentences[position];
        holder.text.setText(holder.sentence.text);
        holder.position = position;
        return contentView;
    }
}
