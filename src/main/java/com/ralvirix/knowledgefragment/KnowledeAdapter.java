/*
 * Binds a JSONArray of knowledge nodes to a ListView through the platform's one-line row layout.
 * Count, item and row text all read the array by position on each call, so the list follows the
 * array as held.
 */
package com.ralvirix.knowledgefragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the knowledge-point list: one per node of the array, showing the node's name (or the
 * entry itself when it is plain text).
 */
public class KnowledeAdapter extends BaseAdapter {
    private Context context;
    private JSONArray kgNodes;

    public KnowledeAdapter(Context context, JSONArray kgNodes) {
        this.context = context;
        this.kgNodes = kgNodes;
    }

    @Override
    public int getCount() {
        return kgNodes.length();
    }

    @Override
    public Object getItem(int position) {
        // opt gives null instead of throwing for an out-of-range index.
        return kgNodes.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        Object node = kgNodes.opt(position);
        // A JSONObject without name shows as empty text, any other entry as its string form; then
        // each @@ becomes a space, so a@@b shows as a b.
        String name = node instanceof JSONObject ? ((JSONObject) node).optString("name") : String.valueOf(node);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(name.replace("@@", " "));
        return convertView;
    }
}
