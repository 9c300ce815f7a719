/*
 * Supplies two pager pages: position 0 is a new OwnPacksFragment and every other position, which
 * with a count of 2 means page 1, is a new ExploreFragment.
 */
package app.stickers.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.ExploreFragment;
import app.ui.OwnPacksFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {


    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        if (position == 0)
            return new OwnPacksFragment();
        else
            return new ExploreFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
