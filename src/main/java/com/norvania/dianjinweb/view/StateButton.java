/*
 * A Button whose label follows a TaskState, looked up in LABELS by ordinal.
 * setOuterOnClickListener only sets the ordinary click listener.
 */
package com.norvania.dianjinweb.view;

import android.content.Context;
import android.widget.Button;

import com.norvania.dianjinweb.download.TaskState;

/**
 * The button of a task row, labelled with what a click does in each state.
 */
public class StateButton extends Button {

	// In the order of TaskState.
	private static final String[] LABELS = { "下载", "暂停", "暂停", "继续", "重试", "安装", "打开" };

	public StateButton(Context context) {
		super(context);
	}

	public void setOuterOnClickListener(OnClickListener listener) {
		setOnClickListener(listener);
	}

	public void setState(TaskState state) {
		// WAITTING and DOWNLOADING share one label because a click pauses both.
		setText(LABELS[state.ordinal()]);
	}
}
