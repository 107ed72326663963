/*
 * Shows the stored sentences in a list and handles adding, editing and deleting them. onCreateView
 * inflates the layout and loads every saved sentence into a SampleAdapter; tapping a row sends a
 * text-to-speech URL to the background handler, which plays it through the shared SoundPlayer.
 * Changes go through dialogs that report back via onActivityResult, keyed by request code 200 for
 * a new sentence, 100 for an edit and 300 for a confirmed delete. Each change is saved or deleted
 * on the Sentence first and then reflected in the adapter.
 */
package com.solnolia.app.googleread.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solnolia.app.googleread.R;
import com.solnolia.app.googleread.model.Sentence;
import com.solnolia.app.googleread.util.Toaster;
import com.umeng.analytics.MobclickAgent;
import com.rentatro.fragment.WorkerFragment;

import java.util.Date;
import java.util.List;

public class SamplesFragment extends WorkerFragment {

    ListView listView;
    SampleAdapter adapter;

    private void initViews(View contentView, View emptyView) {
        listView = (ListView) contentView.findViewById(R.id.listview);
        listView.setEmptyView(emptyView);
        // The adapter is created here, so listView must already be found; later calls to adapter
        // methods rely on this having run.
        loadSentences();
        listView.setOnItemClickListener(new SampleItemClickListener(this));
    }

    private void saveSentence(String text, String language) {
        // New sentences are stamped with the current time, persisted, then prepended to the
        // adapter's list so they appear first.
        Sentence s = new Sentence(text, language, new Date(System.currentTimeMillis()));
        s.save();
        adapter.addSentence(s);
        MobclickAgent.onEvent(getActivity(), "add_new_sentence_event");
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    private void loadSentences() {
        List<Sentence> sentences = Sentence.listAll();
        adapter = new SampleAdapter(this, getActivity(), sentences);
        listView.setAdapter(adapter);
    }

    @Override
    public Object handleInBackground(int what, Message msg) {
        // Here what 100 is the message code from SampleItemClickListener, a separate number space
        // from the dialog request code 100 below.
        switch (what) {
            // play the text-to-speech URI sent by the item click listener
            case 100:
                String uri = (String) msg.obj;
                SoundPlayer.getInstance().play(getActivity(), uri);
            default:
                break;
        }
        return null;
    }

    @Override
    public void onMessageResult(int type, Message msg) {

    }

    @Override
    public String getTaskTag() {
        return "MyFragment";
    }

    public void deleteSentence(int index, Sentence s) {
        s.delete();
        adapter.removeSentence(index);
    }

    public void showInputDialog(Sentence sentence) {
        DialogFragment newFragment = new SentenceInputDialog();
        Bundle data = new Bundle();
        data.putSerializable("sentence", sentence);
        newFragment.setArguments(data);
        // A null sentence means a new entry answered with request 200; otherwise the dialog edits
        // that sentence and answers with request 100.
        if (sentence == null) {
            newFragment.setTargetFragment(this, 200);
        } else {
            newFragment.setTargetFragment(this, 100);
        }
        newFragment.show(getActivity().getSupportFragmentManager(), "inputdialog");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // add a new sentence
            case 200:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    String inputed = data.getStringExtra("content");
                    if (inputed != null) {
                        // Trimming first means input made only of whitespace counts as empty and
                        // is rejected with a toast; for example "  " becomes "" with length 0.
                        inputed = inputed.trim();
                    }
                    if (inputed != null && inputed.length() > 0) {
                        // New sentences are always stored with language zh_CN, which later feeds
                        // TtsUrlBuilder when the row is tapped.
                        saveSentence(inputed, "zh_CN");
                    } else {
                        Toaster.show(getActivity(), R.string.input_empty_no_save);
                    }
                }
                break;

            // edit an existing sentence
            case 100:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    Sentence sentence = (Sentence) data.getSerializableExtra("sentence");
                    String inputed = data.getStringExtra("content");
                    if (inputed != null) {
                        inputed = inputed.trim();
                    }
                    if (inputed != null && inputed.length() > 0) {
                        // The edited sentence comes back in the dialog's result, is updated and
                        // saved, and the list is then redrawn.
                        sentence.text = inputed;
                        sentence.save();
                        Toaster.show(getActivity(), R.string.edit_success);
                        refreshList();
                    } else {
                        Toaster.show(getActivity(), R.string.input_empty_edit_fail);
                    }
                }
                break;
            // delete confirmed
            case 300:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle b = data.getExtras();
                    // Both the index and the sentence are needed because the database row and the
                    // list entry are removed separately.
                    int index = b.getInt("index");
                    Sentence s = (Sentence) b.getSerializable("sentence");
                    deleteSentence(index, s);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_samples, null);
        View empty = contentView.findViewById(R.id.empty_view);
        initViews(contentView, empty);
        return contentView;

    }

}
