/*
 * Lists the items of one group of the currently loaded section and opens the material screen for a
 * tapped item, passing it through a static field.
 */
package ru.obdarel.m24;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

public class ArrayListFragment extends SherlockListFragment {
	/**
	 * The group index goes into the arguments bundle, which survives fragment re-creation, unlike
	 * a constructor parameter.
	 */
	static ArrayListFragment newInstance(int num) {
		ArrayListFragment f = new ArrayListFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		int mNum;

		// Fetch arguments from bundle
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;

		// The group index defaults to 1 when there are no arguments and must be a valid index into
		// the loaded section's groups.
		setListAdapter(new NewsListAdapter(getActivity(), 0, MainActivity.activeStruct.getSection().getGroups().get(mNum).getItems()));
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The group is taken from MainActivity.active_tab, not from this fragment's own index. The
		// Intent carries no extras, so the item is passed only through this static field.
		MainActivity.selected_material = MainActivity.activeStruct.getSection().getGroups().get(MainActivity.active_tab).getItems().get(position);
		Intent intent = new Intent("ru.obdarel.m24.material");
		startActivity(intent);
	}
}
