/*
 * Supplies the pager's fragments. Position 1 gets a new ShipmentList, and position 0 or any other
 * position gets a new SmartBikeList. The page count is whatever the constructor was given.
 */
package com.cyvitix.smartLink.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cyvitix.smartLink.ShipmentList;
import com.cyvitix.smartLink.SmartBikeList;

public class TagAdapter extends FragmentPagerAdapter {
    int mNumOfTabs;
    public TagAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new SmartBikeList();
            case 1:
                return new ShipmentList();
            default:
                return new SmartBikeList();
        }
    }

    @Override
    public int getCount() {
        // The count is not tied to the switch: a count of 3 would make page 2 another
        // SmartBikeList.
        return mNumOfTabs;
    }
}
