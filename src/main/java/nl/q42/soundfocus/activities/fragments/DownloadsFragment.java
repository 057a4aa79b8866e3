/*
 * On each resume sets the title and navigation state, then rebuilds the single list from the
 * productions stored in the application, showing downloaded standalone productions and the series
 * of downloaded episodes.
 */
package nl.q42.soundfocus.activities.fragments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import nl.q42.soundfocus.EarcatchApp;
import nl.q42.soundfocus.ProductionMeta;
import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.MainActivity;
import nl.q42.soundfocus.api.json.ProductionInfo;
import nl.q42.soundfocus.api.json.ProductionList;

public class DownloadsFragment extends AbstractSingleListFragment {
	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getActivity();
		activity.setTitle(getResources().getString(R.string.downloads));
		activity.setActiveNavButton(MainNavFragment.DOWNLOADS);
		rebuild();
	}

	/** Build the production list from the downloaded productions and the series of downloaded episodes */
	@Override
	protected ProductionList getProductionList() {
		EarcatchApp app = (EarcatchApp) getActivity().getApplication();
		ProductionMeta[] metas = app.getProductionMetas();
		ArrayList<ProductionInfo> infos = new ArrayList<>();

		HashSet<Long> foundEpisodes = new HashSet<>();
		HashMap<Long, ProductionMeta> foundSeries = new HashMap<>();

		// A downloaded production without a parent is listed directly; a downloaded episode adds
		// only its parent id, which the set keeps once. Metas without a download are indexed by id
		// as candidate series.
		for (int i = 0; i < metas.length; i++) {
			if (metas[i].production.download != null) {
				// Downloaded
				if (metas[i].production.parent == null)
					infos.add(metas[i].production.getInfo());
				else
					foundEpisodes.add(metas[i].production.parent);
			} else
				foundSeries.put(metas[i].production.id, metas[i]);
		}

		// Now find downloaded series
		for (Long series : foundEpisodes) {
			// A series is listed only if its own meta is stored: episodes 7 and 8 of series 3 give
			// one entry for 3, or none if 3 is absent. Series follow the standalone entries, in
			// set order.
			ProductionMeta seriesMeta = foundSeries.get(series);
			if (seriesMeta != null)
				infos.add(seriesMeta.production.getInfo());
		}

		ProductionList list = new ProductionList();
		list.productions = infos.toArray(new ProductionInfo[0]);
		return list;
	}
}
