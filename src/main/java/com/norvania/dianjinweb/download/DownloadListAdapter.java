/*
 * Backs an expandable list with exactly two groups: group 0 shows the downloading tasks and every
 * other group position shows the completed tasks. All rows are built in code. Group rows keep a
 * GroupViewHolder in their tag so they can be reused. Child rows are ItemView instances that are
 * reset and rebound on each call. The adapter-wide expanded flag is handed to every child, and
 * toggleExpanded flips it and asks the list to rebind.
 */
package com.norvania.dianjinweb.download;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvania.dianjinweb.download.Theme.ThemeColor;
import com.norvania.dianjinweb.view.ItemView;

import java.util.List;

public class DownloadListAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	/**
	 * Independent of which groups the list has opened; only toggleExpanded changes it, and
	 * getChildView passes it to each ItemView.
	 */
	private boolean expanded = false;
	private List<DownloadTask> completedTasks;
	private List<DownloadTask> downloadingTasks;
	
	/**
	 * The given lists are kept as they are, so later changes to them appear once
	 * notifyDataSetChanged runs; either may be null and then counts as empty.
	 */
	public DownloadListAdapter(Context context,List<DownloadTask> downloadingTasks, List<DownloadTask> completedTasks) {
		this.context = context;
		this.downloadingTasks = downloadingTasks;
		this.completedTasks = completedTasks;
	}

	
	/**
	 * Builds a 32dp-high row holding the header and a 1px divider, and stores the arrow and title
	 * views in the holder so getGroupView can fill them later.
	 */
	private View createGroupView(GroupViewHolder groupViewHolder) {
		LinearLayout view = new LinearLayout(context);
		view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,
				DimensionUtil.dpToPx(context,32)));
		view.setBackgroundColor(ThemeColor.groupBackground);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setOrientation(LinearLayout.VERTICAL);
		view.addView(createHeaderLayout(groupViewHolder));
		view.addView(createDividerView());
		return view;
	}
	
	private View createDividerView() {
		View view = new View(context);
		view.setBackgroundColor(ThemeColor.dividerColor);
		view.setLayoutParams(
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		return view;
	}

	private LinearLayout createHeaderLayout(GroupViewHolder groupViewHolder) {
		LinearLayout headerLayout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.setMargins(DimensionUtil.dpToPx(context,16), DimensionUtil.dpToPx(context,4), 0, DimensionUtil.dpToPx(context,4));
		headerLayout.setLayoutParams(lp);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setGravity(Gravity.CENTER_VERTICAL);
		groupViewHolder.arrowView = createArrowView();
		headerLayout.addView(groupViewHolder.arrowView);
		groupViewHolder.titleView = createTitleView();
		headerLayout.addView(groupViewHolder.titleView);
		return headerLayout;
	}
	
	private ImageView createArrowView() {
		ImageView view= new ImageView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				DimensionUtil.dpToPx(context,12), DimensionUtil.dpToPx(context,12));
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setLayoutParams(lp);
		return view;
	}

	private TextView createTitleView() {
		TextView titleView = new TextView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.leftMargin = DimensionUtil.dpToPx(context,8);
		titleView.setLayoutParams(lp);
		titleView.setTextSize(16f);
		titleView.setTextColor(ThemeColor.textColor);
		return titleView;
	}
	
	/**
	 * getChildView casts any recycled view to ItemView, so child slots must only receive views
	 * made here.
	 */
	private View createChildView() {
		ItemView view = new ItemView(context);
		view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		return view;
	}
	
	public boolean isExpanded() {
		return expanded;
	}

	public void toggleExpanded() {
		expanded = !expanded;
		this.notifyDataSetChanged();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Group 0 reads the downloading list and any other group reads the completed list; a null list
	 * yields null, while an index past the end throws from List.get.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		DownloadTask item = null;
		if (groupPosition == 0) {
			if (downloadingTasks != null) {
				item = downloadingTasks.get(childPosition);
			}
		} else {
			if(completedTasks != null) {
				item = completedTasks.get(childPosition);
			}
		}
		return item;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View view = convertView == null ? createChildView() : convertView;
		
		final ItemView itemView = (ItemView) view;
		// Clears whatever a recycled row showed for its previous task before the new task is
		// bound.
		itemView.reset();
		
		DownloadTask task = null;
		
		// No null check here: getChildrenCount reports 0 for a null list, so the list never asks
		// for a child of it.
		if (groupPosition == 0) {
			task = downloadingTasks.get(childPosition);
		} else {
			task = completedTasks.get(childPosition);
		}
		
		itemView.setUpView(task, groupPosition, expanded);
		itemView.getStateButton().setOuterOnClickListener(new ChildClickListener(this,itemView));
		// Child rows carry the task URL as their tag, while group rows carry a GroupViewHolder.
		view.setTag(task.downloadUrl);
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// For example, three downloading tasks give group 0 a count of 3; a null list counts as 0.
		if (groupPosition == 0) {
			return downloadingTasks != null ? downloadingTasks.size() : 0;
		} else {
			return completedTasks != null ? completedTasks.size() : 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// Both groups always exist, so an empty group still shows its header, with a count of 0 in
		// the title.
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		GroupViewHolder groupViewHolder = null;
		
		if (convertView == null) {
			groupViewHolder = new GroupViewHolder();
			convertView = createGroupView(groupViewHolder);
			convertView.setTag(groupViewHolder);
		} else {
			groupViewHolder = (GroupViewHolder) convertView.getTag();
		}

		if (groupPosition == 0) {
			// Titles show the live child count, for example "正在进行 ( 3 )" for three downloading
			// tasks, and are refreshed on every bind.
			groupViewHolder.titleView.setText(String.format("正在进行 ( %s )", getChildrenCount(0)));
		} else {
			groupViewHolder.titleView.setText(String.format("已完成  ( %s )", getChildrenCount(1)));
		}

		// The arrow follows the list's own expansion state for this group, not the adapter's
		// expanded flag, and the image is loaded from the engine's configured resource directory
		// on every bind.
		groupViewHolder.arrowView.setImageDrawable(ResourceLoader.loadDrawable(context, DownloadEngine
				.getConfig().getResourceDir(),
				isExpanded ? "arrow_down.png" : "arrow_right.png"));

		return convertView;
	}
	
}
