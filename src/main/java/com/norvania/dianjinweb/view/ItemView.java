/*
 * A row of the download list built in code: a weighted text column with the name and status, then
 * the state button and a delete button. The adapter calls setUpView to bind a task and reset to
 * clear it. The delete button reads the bound task and group when clicked, so a recycled row
 * deletes the task it shows now.
 */
package com.norvania.dianjinweb.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvania.dianjinweb.download.DimensionUtil;
import com.norvania.dianjinweb.download.DownloadManager;
import com.norvania.dianjinweb.download.DownloadTask;
import com.norvania.dianjinweb.download.TaskState;
import com.norvania.dianjinweb.download.Theme.ThemeColor;

/**
 * One task row: its name and status, its state button and, while the list is expanded, a delete
 * button.
 */
public class ItemView extends LinearLayout {

	// In the order of TaskState; a downloading task shows its percentage instead.
	private static final String[] STATUS = { "未下载", "等待中", "下载中", "已暂停", "下载失败", "下载完成", "已安装" };

	private final TextView nameView;
	private final TextView statusView;
	private final StateButton stateButton;
	private final Button deleteButton;
	private DownloadTask task;
	private int groupPosition;

	public ItemView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int padding = DimensionUtil.dpToPx(context, 8);
		// The left padding is three times the rest, 24 dp against 8 dp, which indents rows under
		// their group.
		setPadding(padding * 3, padding, padding, padding);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		nameView = new TextView(context);
		nameView.setTextSize(16f);
		nameView.setTextColor(ThemeColor.textColor);
		texts.addView(nameView);
		statusView = new TextView(context);
		statusView.setTextColor(ThemeColor.textColor);
		texts.addView(statusView);
		// Width 0 with weight 1 lets the text column take all the space the buttons leave.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		stateButton = new StateButton(context);
		addView(stateButton);
		deleteButton = new Button(context);
		deleteButton.setText("删除");
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Group 0 counts as the downloading group, and finishTask gets that as a boolean.
				DownloadManager.getInstance().finishTask(getContext(), task, groupPosition == 0);
			}
		});
		addView(deleteButton);
	}

	/**
	 * Clears the bound task and the texts and hides the delete button; the state button's label is
	 * left as it was.
	 */
	public void reset() {
		task = null;
		nameView.setText(null);
		statusView.setText(null);
		deleteButton.setVisibility(GONE);
	}

	public void setUpView(DownloadTask task, int groupPosition, boolean expanded) {
		this.task = task;
		this.groupPosition = groupPosition;
		nameView.setText(task.name);
		// A task at 42 percent shows "42%". Every other state shows its STATUS entry, picked by
		// ordinal.
		statusView.setText(task.state == TaskState.DOWNLOADING ? task.percentage + "%" : STATUS[task.state.ordinal()]);
		stateButton.setState(task.state);
		// The delete button shows only while the adapter reports its expanded mode.
		deleteButton.setVisibility(expanded ? VISIBLE : GONE);
	}

	public StateButton getStateButton() {
		return stateButton;
	}

	public DownloadTask getTask() {
		return task;
	}
}
