/*
 * Turns a tap on a list row into playback. It reads the sentence from the row's holder tag and
 * builds a text-to-speech URL from its text and language. Only when the network is available does
 * it post that URL as message 100 to the worker fragment, whose background handler plays it.
 */
package com.solnolia.app.googleread.ui;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.rentatro.fragment.WorkerFragment;
import com.solnolia.app.googleread.model.Sentence;
import com.solnolia.app.googleread.util.NetworkUtils;
import com.solnolia.app.googleread.util.Toaster;
import com.solnolia.app.googleread.util.TtsUrlBuilder;

class SampleItemClickListener implements AdapterView.OnItemClickListener {

    final WorkerFragment fragment;

    SampleItemClickListener(WorkerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Toaster.log("itemclick  position=" + position);
        ItemViewHolder holder = (ItemViewHolder) view.getTag();
        Sentence s = holder.sentence;
        String uri = TtsUrlBuilder.build(s.text, s.language);
        if (NetworkUtils.isNetworkAvailable(fragment.getActivity())) {
            Message msg = Message.obtain();
            msg.what = 100;
            msg.obj = uri;
            fragment.sendMessage(msg);
        }
    }
}
