/*
 * Serves a fixed list of fragments to a pager by position and titles each page from the string
 * resource at the same position. The fragment list decides the page count, while titles come from
 * a three-entry table, so the list must hold at most three fragments.
 */
package app.calls;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import se.comcenter.unified.R;

/**
 * Pages of the transfer dialog: one page per fragment, in the order given (users, queues, number),
 * each titled from strings.
 */
public final class TransferPagerAdapter extends FragmentPagerAdapter {
    private static final int[] TITLES = {R.string.transfer_page_users, R.string.transfer_page_queues, R.string.transfer_page_number};
    private final Context context;
    private final List<Fragment> fragments;

    public TransferPagerAdapter(Context context, FragmentManager fragmentManager, List<Fragment> fragments) {
        // With this behaviour only the page on screen is resumed; the pages kept beside it stop at
        // started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
