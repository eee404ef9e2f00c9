/*
 * Feeds an ExpandableListView from a fixed array of group labels and a map from group position to
 * a JSONArray of entries. Groups with no map entry show no children, and setChilds swaps in a new
 * map on the main thread and asks the list to redraw.
 */
package com.ralvirix.review.pingceji.expandableListView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Students as groups ("studentId studentName"), each with the graded examinations of its
 * evaluation history as children, once setChilds has them.
 */
public class ExpandableListviewAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final String[] groups;
    private Map<Integer, JSONArray> childs = new HashMap<>();

    public ExpandableListviewAdapter(Context context, String[] groups) {
        this.context = context;
        this.groups = groups;
    }

    /**
     * Group position to that student's history entries. May be called off the UI thread.
     */
    public void setChilds(Map<Integer, JSONArray> childs) {
        // Posted to the main looper because the list reads the map on that thread; the copy keeps
        // later changes to the caller's map out, though the arrays inside are shared.
        new Handler(Looper.getMainLooper()).post(() -> {
            this.childs = new HashMap<>(childs);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        JSONArray list = childs.get(groupPosition);
        // A group absent from the map, including any group before setChilds runs, has 0 children.
        return list == null ? 0 : list.length();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // optJSONObject gives null for an index that holds no object, which getChildView shows as
        // empty text.
        return childs.get(groupPosition).optJSONObject(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Unique only within a group; hasStableIds is false, so the list does not rely on it.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            // These framework layouts are a bare TextView, which the casts rely on.
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) view).setText(groups[groupPosition]);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        // The text is examinationName, or suiteSessionid when that is absent, then two spaces and
        // creatTime; a missing key reads as empty, e.g. only examinationName A shows "A  ".
        JSONObject entry = (JSONObject) getChild(groupPosition, childPosition);
        ((TextView) view).setText(entry == null ? "" : entry.optString("examinationName", entry.optString("suiteSessionid"))
                + "  " + entry.optString("creatTime"));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
