/*
 * Base fragment that shows a single production list with its header forced off; subclasses supply
 * the list through getProductionList and call rebuild once the view exists.
 */
package nl.q42.soundfocus.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.api.json.ProductionList;
import nl.q42.soundfocus.view.ProductionListView;

abstract public class AbstractSingleListFragment extends Fragment {

	abstract protected ProductionList getProductionList();

	LinearLayout lists;

	/**
	 * Needs the view from onCreateView, since getView is dereferenced; clearing the container
	 * first makes repeated rebuilds replace the list instead of stacking copies.
	 */
	protected final void rebuild() {
		View myView = getView();
		ProductionListView listView = new ProductionListView(getContext(), ProductionListView.WRAP, null, getProductionList());
		listView.forceHeaderOff();
		lists = myView.findViewById(R.id.lists);
		lists.removeAllViews();
		lists.addView(listView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		onCreate(savedInstanceState);
		return inflater.inflate(R.layout.fragment_downloads, container, false);
	}
}
