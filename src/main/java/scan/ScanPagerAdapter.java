/*
 * Feeds a fixed list of fragments to a ViewPager; the page index is the list index.
 */
package scan;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages of a pairing wizard, in list order.
 */
public class ScanPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> fragments;

    public ScanPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        // Only the visible page reaches the resumed state; the others stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
