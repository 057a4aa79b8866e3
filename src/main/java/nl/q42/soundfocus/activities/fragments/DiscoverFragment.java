/*
 * Shows the discover screen. Each onStart fetches the list groups from the production service and
 * replaces the container's contents with one titled horizontal list per group, whose "more" action
 * pages through the discover endpoint. Three location buttons forward taps to the host activity,
 * which onAttach requires to implement OnLocationChangeListener; the listener is dropped in
 * onDetach. onResume clears the title and highlights the discover navigation button.
 */
package nl.q42.soundfocus.activities.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.MainActivity;
import nl.q42.soundfocus.api.Api;
import nl.q42.soundfocus.api.json.ProductionList;
import nl.q42.soundfocus.api.json.ProductionLists;
import nl.q42.soundfocus.api.json.Result;
import nl.q42.soundfocus.view.ProductionListView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DiscoverFragment extends Fragment {

	LinearLayout lists;
	/**
	 * Host context kept from onAttach, used to build the list views and to show the error toast.
	 */
	Context context;

    /**
     * Callbacks the host activity implements to switch to a location screen.
     */
    public interface OnLocationChangeListener {
        void onHome();
        void onCinema();
        void onTheater();
    }

    OnLocationChangeListener listener;

	Button atHomeButton;
	Button cinemaButton;
	Button theaterButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View myView = inflater.inflate(R.layout.fragment_discover, container, false);
		lists = myView.findViewById(R.id.lists);

		atHomeButton = myView.findViewById(R.id.atHomeButton);
		cinemaButton = myView.findViewById(R.id.cinemaButton);
		theaterButton = myView.findViewById(R.id.theaterButton);

		atHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onHome();
			}
		});
		cinemaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCinema();
			}
		});
		theaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onTheater();
			}
		});

		return myView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
        this.context = context;
		if (context instanceof OnLocationChangeListener)
			this.listener = (OnLocationChangeListener) context;
		else
			throw new RuntimeException(context.toString() + " must implement OnLocationChangeListener");
	}

	@Override
	public void onStart() {
		super.onStart();
		Api.productionService.discover(new Callback<Result<ProductionLists>>() {
			@Override
			public void success(Result<ProductionLists> productionListsResult, Response response) {
				// Lists that arrive after the fragment is detached are dropped.
				if (getContext() == null) return;
				Resources r = getResources();
				// Converts 20 dp to pixels for the top and bottom padding of each list, e.g. 40 px
				// at density 2.0; the int cast truncates any fraction.
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
				// onStart runs each time the fragment becomes visible, so the old lists are
				// cleared before the new ones are added.
				lists.removeAllViews();
				for (final ProductionList pl : productionListsResult.data.lists) {
					ProductionListView prodList = new ProductionListView(context, ProductionListView.HORIZONTAL, pl.title, pl);
					prodList.setPadding(0,(int) px,0,(int) px);
					prodList.setMoreApiCall(new ProductionListView.MoreApiCall() {
						@Override
						public void call(Callback<Result<ProductionList>> cb) {
							// Only a three-part result whose middle part is "discover" triggers a
							// request, with the last part as its argument; any other shape sends
							// no request.
							String[] moreParts = pl.getMoreProductionParts();
							if (moreParts != null && moreParts.length == 3 && moreParts[1].equals("discover"))
								Api.productionService.discover(moreParts[2], cb);
						}
					});
					lists.addView(prodList);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				System.out.println(error.toString());
				// A failed fetch only logs and shows a short toast, so lists from an earlier load
				// stay on screen.
				Toast.makeText(context, R.string.network_or_server_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		final MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.setTitle(null);
			activity.setActiveNavButton(MainNavFragment.DISCOVER);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}
}
