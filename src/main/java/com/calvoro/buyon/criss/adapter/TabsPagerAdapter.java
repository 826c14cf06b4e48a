package com.calvoro.buyon.criss.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.i;
import android.support.v4.app.l;

import java.util.ArrayList;
import java.util.List;

public final class TabsPagerAdapter extends l {

    /**
     * Callers fill both lists in parallel. Every fragment index needs a title, because b() counts
     * only fragments while b(int) reads titles.get(i).
     */
    public List<Fragment> fragments;
    public List<String> titles;

    public TabsPagerAdapter(i iVar) {
        super(iVar);
        this.fragments = new ArrayList();
        this.titles = new ArrayList();
    }

    @Override
    public final Fragment a(int i) {
        return this.fragments.get(i);
    }

    @Override
    public final int b() {
        return this.fragments.size();
    }

    @Override
    public final CharSequence b(int i) {
        return this.titles.get(i);
    }
}
