/*
 * Lets ViewPager2 show the fragments of a caller-built list in order, one page per entry.
 */
package com.ralvirix.review.coreView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

/**
 * 底部面板ViewPager2的适配器：按顺序展示给定的碎片
 */
public class FragAdapter extends FragmentStateAdapter {
    /**
     * Kept by reference, so its size at each call is the page count.
     */
    private final ArrayList<Fragment> fragmentList;

    public FragAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, ArrayList<Fragment> fragmentList) {
        super(fragmentManager, lifecycle);
        this.fragmentList = fragmentList;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the list's own instance for position 0 to size - 1.
        return fragmentList.get(position);
    }

    @Override
    public int getItemCount() {
        return fragmentList.size();
    }
}
