/*
 * An activity that shows the manager's downloading and history tasks in an expandable list and
 * keeps it current by listening to the manager. It registers its listener in onCreate and removes
 * it in onDestroy, so the manager holds the activity only while it exists. Any options item
 * toggles the delete buttons.
 */
package com.norvania.dianjinweb.downloadmanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.norvania.dianjinweb.download.DownloadListAdapter;
import com.norvania.dianjinweb.download.DownloadListener;
import com.norvania.dianjinweb.download.DownloadManager;
import com.norvania.dianjinweb.download.DownloadTask;

/**
 * The download screen: downloading and finished tasks in two groups. The options item shows or
 * hides the delete buttons.
 */
public class DianJinDownloadManager extends Activity {

	private DownloadListAdapter adapter;

	/**
	 * One shared runnable, so every change posts the same refresh of the whole list.
	 */
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			adapter.notifyDataSetChanged();
		}
	};

	// Told from the download threads, so the list is refreshed on the UI thread.
	private final DownloadListener listener = new DownloadListener() {
		@Override
		public void onTaskChanged(DownloadTask task) {
			runOnUiThread(refresh);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DownloadManager manager = DownloadManager.getInstance();
		ExpandableListView listView = new ExpandableListView(this);
		// The adapter draws its own arrows.
		listView.setGroupIndicator(null);
		adapter = new DownloadListAdapter(this, manager.getDownloadingTasks(), manager.getHistoryTasks());
		listView.setAdapter(adapter);
		// Both groups are expanded from the start, so every task row is visible at once.
		listView.expandGroup(0);
		listView.expandGroup(1);
		setContentView(listView);
		// The listener is registered only after the adapter exists, so a refresh posted by it
		// always finds an adapter.
		manager.addListener(listener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("编辑");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item toggles, since the menu holds only the one item added in onCreateOptionsMenu.
		adapter.toggleExpanded();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Removed before the activity is destroyed, so later task changes no longer post refreshes
		// to it.
		DownloadManager.getInstance().removeListener(listener);
		super.onDestroy();
	}
}
