/*
 * Pager adapter with a single page, which is a new HistoryFragment for any requested position.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT means only the page currently shown is moved to the
 * resumed state.
 */
package app.history;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.caltevex.instadprofile.MainActivity;

public class HistoryTabAdapter extends FragmentStatePagerAdapter {
    public int position;
    public MainActivity activity;

    public HistoryTabAdapter(FragmentManager fm, int pos, MainActivity activity) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.position = pos;
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        return new HistoryFragment();
    }

    @Override
    public int getCount() {
        return 1;
    }
}
