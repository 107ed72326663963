/*
 * A DialogFragment with one text field that reports its text to the target fragment through
 * onActivityResult. The caller must pass a "sentence" argument, which may be null, and set a
 * target fragment before showing it.
 */
package com.solnolia.app.googleread.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.solnolia.app.googleread.model.Sentence;

/**
 * Text input for a new sentence, or for the argument sentence when editing. OK answers the target
 * fragment with the typed text as "content" and the argument as "sentence".
 */
public class SentenceInputDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null sentence means a new one. Otherwise the field starts with the sentence's text so
        // it can be edited.
        final Sentence sentence = (Sentence) getArguments().getSerializable("sentence");
        final EditText input = new EditText(getActivity());
        if (sentence != null) {
            input.setText(sentence.text);
        }
        return new AlertDialog.Builder(getActivity())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent result = new Intent();
                        result.putExtra("content", input.getText().toString());
                        // The original sentence goes back unchanged, or null for a new one, so the
                        // target can tell an edit from an addition.
                        result.putExtra("sentence", sentence);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
