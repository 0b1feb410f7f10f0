/*
 * Supplies the tutorial pager with one page per screen item, building each page fragment from that
 * screen's image and instruction resource ids.
 */
package com.garrobex.intune.bridge.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
    private List<TutorialScreenItem> tutorials;

    public TutorialPagerAdapter(FragmentManager fm, List<TutorialScreenItem> tutorials) {
        super(fm);
        this.tutorials = tutorials;
    }

    @Override
    public int getCount() {
        return tutorials.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount(), which is the list size.
        TutorialScreenItem screen = tutorials.get(position);
        return TutorialPageFragment.newInstance(screen.getImageId(),
                screen.getInstructionId());
    }
}
