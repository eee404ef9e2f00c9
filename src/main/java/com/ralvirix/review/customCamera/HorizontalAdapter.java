/*
 * Feeds a list of image entries to an adapter-backed view, inflating one row layout per entry and
 * showing that entry's image resource in the row's avatar view.
 */
package com.ralvirix.review.customCamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralvirix.common.exampleListView.ExampleImg;
import com.ralvirix.review.R;

import java.util.List;

public class HorizontalAdapter extends BaseAdapter {
    private List<ExampleImg> mList;

    private Context mContext;

    public HorizontalAdapter(List<ExampleImg> list, Context context) {
        this.mList = list;
        this.mContext = context;
    }


    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is not reached for it.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExampleImg user = (ExampleImg) getItem(position);
        // A new row is inflated on every call and the recycled convertView is not reused; with a
        // null parent, the layout params of the row's root are not applied.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.hlistview_example, null);

        ImageView avatar = convertView.findViewById(R.id.avatar);

        avatar.setImageResource(user.getImageId());

        return convertView;
    }



}
