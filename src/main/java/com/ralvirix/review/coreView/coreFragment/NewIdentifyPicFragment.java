/*
 * Holds no state: newInstance attaches an empty argument Bundle, and onCreateView only inflates
 * the new_identify_pic layout without attaching it to the container.
 */
package com.ralvirix.review.coreView.coreFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralvirix.review.R;

/**
 * 批改结果页（底部面板第二页）：批改后的题目图片
 */
public class NewIdentifyPicFragment extends Fragment {

    public static NewIdentifyPicFragment newInstance() {
        NewIdentifyPicFragment fragment = new NewIdentifyPicFragment();
        // The empty Bundle makes getArguments() return a non-null value.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_identify_pic, container, false);
    }
}
