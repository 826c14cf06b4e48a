package com.calvoro.buyon.criss.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public final class TabsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Callers fill both lists in parallel. Every fragment index needs a title, because getCount() counts
     * only fragments while getPageTitle(int) reads titles.get(i).
     */
    public List<Fragment> fragments;
    public List<String> titles;

    public TabsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragments = new ArrayList();
        this.titles = new ArrayList();
    }

    @Override
    public final Fragment getItem(int i) {
        return this.fragments.get(i);
    }

    @Override
    public final int getCount() {
        return this.fragments.size();
    }

    @Override
    public final CharSequence getPageTitle(int i) {
        return this.titles.get(i);
    }
}
