package com.dalrivio.callcontrol;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A page that only shows its label. The label is kept in the arguments, so the pager can recreate
 * the page through the no-arg constructor.
 */
public class PlaceholderFragment extends Fragment {

	public PlaceholderFragment() {
	}

	/**
	 * The label is stored in the arguments, not in a field. A page recreated through the no-arg
	 * constructor gets its arguments back, but not its fields.
	 */
	public PlaceholderFragment(String label) {
		Bundle args = new Bundle();
		args.putString("label", label);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		// A page without arguments shows no text.
		tv.setText(getArguments() != null ? getArguments().getString("label") : "");
		return tv;
	}
}
