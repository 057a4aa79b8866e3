package nl.q42.soundfocus.activities.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.MainActivity;
import nl.q42.soundfocus.api.Api;
import nl.q42.soundfocus.api.json.ProductionInfo;
import nl.q42.soundfocus.api.json.ProductionList;
import nl.q42.soundfocus.api.json.Result;
import nl.q42.soundfocus.view.ProductionListView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Live search: every edit to the box sends a query, with at most one request in flight at a time.
 */
public class SearchFragment extends Fragment {
    ProductionListView listView;
    EditText searchBox;
    /**
     * Holds the text of the request most recently sent; it is compared on completion to spot edits
     * made in the meantime.
     */
    String lastSearch;
    boolean searchInProgress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View myView = inflater.inflate(R.layout.fragment_search, container, false);
        searchBox = myView.findViewById(R.id.searchText);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { search(); }
        });
        // The list view is created in code and added to the layout container.
        this.listView = new ProductionListView(getContext(), ProductionListView.WRAP, null, null);
        ViewGroup lists = myView.findViewById(R.id.container);
        lists.addView(listView);

        search();

        return myView;
    }
    
    /**
     * Edits that arrive while a request is running are dropped here; the success and failure
     * handlers catch up by re-querying when the text no longer matches lastSearch.
     */
    private void search() {
        if (this.searchInProgress) return;
        this.searchInProgress = true;
        Api.productionService.search(searchBox.getText().toString(), new Callback<Result<ProductionInfo[]>>() {
            @Override
            public void success(Result<ProductionInfo[]> productionListResult, Response response) {
                ProductionList pl = new ProductionList();
                pl.productions = productionListResult.data;
                listView.setProductionList(pl);
                searchDone();
            }

            @Override
            public void failure(RetrofitError error) {
                System.out.println(error.toString());
                // A failed search is not sent again for the same text, so a persistent failure
                // does not keep sending requests.
                searchDone();
            }
        });
        // This runs after the call is queued, which is fine only because the callback arrives
        // later, asynchronously.
        lastSearch = searchBox.getText().toString();
    }

    /**
     * Ends the request in flight, and searches again if the text changed while it was running.
     */
    private void searchDone() {
        searchInProgress = false;
        if (!searchBox.getText().toString().equals(lastSearch)) {
            search();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setTitle(getResources().getString(R.string.search));
        ((MainActivity)getActivity()).setActiveNavButton(MainNavFragment.SEARCH);
    }
}
