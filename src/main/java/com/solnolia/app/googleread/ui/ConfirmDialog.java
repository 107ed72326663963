/*
 * A DialogFragment that shows a title and message from its arguments. On OK it calls the target
 * fragment's onActivityResult directly with RESULT_OK, so the caller must set a target fragment
 * and request code before showing it.
 */
package com.solnolia.app.googleread.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks with the title and message of its arguments. OK hands the arguments back to the target
 * fragment as the result's extras; cancel sends nothing.
 */
public class ConfirmDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent result = new Intent();
                        // The whole argument bundle goes back as extras, so anything the caller
                        // put in, such as the item to act on, comes back with the answer.
                        result.putExtras(args);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
