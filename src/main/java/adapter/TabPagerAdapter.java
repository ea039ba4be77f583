/*
 * Keeps fragments and titles in two parallel lists that addFragment grows together, so index i of
 * one matches index i of the other. ViewPager2 asks createFragment for a page by position, and tab
 * setup can read getPageTitle for the same position. addTab and getTabTitle only forward.
 */
package adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

/**
 * The pages of a ViewPager2 with tabs: one fragment and its tab title per page, in the order
 * they are added.
 */
public class TabPagerAdapter extends FragmentStateAdapter {

    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public TabPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    /**
     * Sends no change notice, so the pager learns of pages only through its own later count reads.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    public void addTab(Fragment fragment, String title) {
        addFragment(fragment, title);
    }

    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public CharSequence getTabTitle(int position) {
        return getPageTitle(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the stored fragment instance itself rather than building a new one.
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
