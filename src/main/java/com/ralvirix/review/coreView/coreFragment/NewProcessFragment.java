/*
 * Holds no state: newInstance attaches an empty argument Bundle, and onCreateView only inflates
 * the new_process layout without attaching it to the container.
 */
package com.ralvirix.review.coreView.coreFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralvirix.review.R;

/**
 * 解题过程页（底部面板第三页）
 */
public class NewProcessFragment extends Fragment {

    public static NewProcessFragment newInstance() {
        NewProcessFragment fragment = new NewProcessFragment();
        // The empty Bundle makes getArguments() return a non-null value.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_process, container, false);
    }
}
