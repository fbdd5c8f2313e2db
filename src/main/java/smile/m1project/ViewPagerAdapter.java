/*
 * Supplies the four fixed pages of the main pager: sessions, numpad, all contacts and contact
 * search. Each fragment is created on first request and cached in the array, so later requests for
 * the same index return the same instance.
 */
package smile.m1project;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import smile.m1project.contacts.allcontacts.AllContactsBlankFragment;
import smile.m1project.contacts.findcontacts.FindContactsFragment;
import smile.m1project.numpad.NumpadViewFragment;
import smile.m1project.sessions.tab_fragments.SessionsFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private Fragment[] childFragments;

    /**
     * The array size fixes the page count at four.
     */
    public ViewPagerAdapter(FragmentManager fragmentManager, MainActivity context) {
        super(fragmentManager);

        childFragments = new Fragment[4];
    }

    @Override
    public Fragment getItem(int number) {
        // -1 yields no fragment. Valid positions are 0 to 3, the array bounds.
        if (number == -1) {
            return null;
        }


        if (childFragments[number] == null) {
            switch (number) {
                case 0:
                    childFragments[number] = new SessionsFragment();
                    break;
                case 1:
                    childFragments[number] = new NumpadViewFragment();
                    break;
                case 2:
                    childFragments[number] = new AllContactsBlankFragment();
                    break;
                case 3:
                    childFragments[number] = FindContactsFragment.newInstance();
                    break;
            }
        }

        return childFragments[number];
    }

    @Override
    public int getCount() {
        // Reports the array length, 4.
        return childFragments.length;
    }


}
