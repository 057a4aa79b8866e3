package nl.q42.soundfocus.activities.fragments;

import nl.q42.soundfocus.activities.MainActivity;
import nl.q42.soundfocus.api.json.ProductionList;

/**
 * Shows one given production list, titled with the list's title, under the Discover tab.
 */
public class SingleListFragment extends AbstractSingleListFragment {
    ProductionList productionList;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setTitle(productionList.title);
        ((MainActivity)getActivity()).setActiveNavButton(MainNavFragment.DISCOVER);
        rebuild();
    }

    @Override
    protected ProductionList getProductionList() {
        return productionList;
    }

    /**
     * The system recreates the fragment without its list; MainActivity then replaces it with one
     * built from its intent.
     */
    public SingleListFragment() {
    }

    /**
     * The list is passed through the constructor rather than arguments, so it is not restored if
     * the system recreates the fragment.
     */
    public SingleListFragment(ProductionList productionList) {
        this.productionList = productionList;
    }
}
