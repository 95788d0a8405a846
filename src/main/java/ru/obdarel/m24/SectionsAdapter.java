/*
 * Supplies one ArrayListFragment page per TxtGroup, built from the position alone.
 */
package ru.obdarel.m24;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class SectionsAdapter extends FragmentPagerAdapter{

	public List<TxtGroup> groups = null;
	
	public SectionsAdapter(FragmentManager fm, List<TxtGroup> groups) {
		super(fm);
		this.groups = groups;
	}
	
	public void changeList(List<TxtGroup> groups) {
		this.groups = groups;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which callers
		// must trigger themselves after changeList, since it only swaps the list.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Fragment getItem(int position) {
		return ArrayListFragment.newInstance(position);
	}
	

}
