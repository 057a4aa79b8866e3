/*
 * Shows one production list for a location (home, cinema or theater), narrowed on home by an
 * optional type filter and anywhere by a genre picked from an overlay. request chooses the service
 * endpoint from location, filter and genre, and loadData swaps the old list view for the new one
 * when the reply arrives; it runs at view creation and after each genre pick. The film and series
 * buttons forward to the host activity, which onAttach requires to implement
 * OnHomeTypeChangeListener; onAttach also sets the activity title from the location.
 */
package nl.q42.soundfocus.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.MainActivity;
import nl.q42.soundfocus.api.Api;
import nl.q42.soundfocus.api.json.GenreList;
import nl.q42.soundfocus.api.json.ProductionList;
import nl.q42.soundfocus.api.json.Result;
import nl.q42.soundfocus.view.ProductionListView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocationFragment extends Fragment {

    /**
     * Genre chosen in the overlay, with null meaning none; once set it stays for the fragment's
     * lifetime, and every later load includes it.
     */
    private String genreFilter = null;

    /**
     * List currently in the container, kept so that the next load can remove it.
     */
    private ProductionListView listView;

    public enum Location {
        NONE(""),
        HOME("home"),
        CINEMA("cinema"),
        THEATER("theater");

        public final String typeFilter;

        Location(String type) {
            this.typeFilter = type;
        }
    }

    public enum Filter {
        NONE(""),
        FILMS("films"),
        SERIES("series");

        /**
         * Value sent as the type parameter of the home requests.
         */
        public final String typeFilter;

        Filter(String type) {
            this.typeFilter = type;
        }
    }

    public interface OnHomeTypeChangeListener {
        void onFilm();
        void onSeries();
    }

    OnHomeTypeChangeListener listener;
    LinearLayout lists;

    Filter filter = Filter.NONE;
    Location location;

    /**
     * The no-argument form uses location NONE, so getHeader gives a null title.
     */
    public LocationFragment() {
        this(Location.NONE);
    }

    public LocationFragment(Location location) {
        this(location, Filter.NONE);
    }

	public LocationFragment(Location location, Filter filter) {
        this.location = location;
		this.filter = filter;
	}

	private String getHeader() {
		switch(location) {
			case NONE:
				return null;
			case HOME:
				return getResources().getString(R.string.home);
			case CINEMA:
				return getResources().getString(R.string.cinema);
			case THEATER:
				return getResources().getString(R.string.theater);
		}
		// The compiler needs a return after the enum switch, since the switch has no default.
		return null;
	}

	/**
	 * NONE sends no request, so no list appears. Only HOME uses the type filter.
	 */
	private void request(Callback<Result<ProductionList>> cb) {
        // Home picks one of four endpoints from whether a type filter and a genre are set; e.g.
        // FILMS with genre "drama" calls homeWithGenreAndType("drama", "films").
        if (location == Location.HOME) {
			if (filter != Filter.NONE) {
				if (genreFilter != null) {
					Api.productionService.homeWithGenreAndType(genreFilter, filter.typeFilter, cb);
				} else {
					Api.productionService.homeWithType(filter.typeFilter, cb);
				}
			} else {
				if (genreFilter != null) {
					Api.productionService.homeWithGenre(genreFilter, cb);
				} else {
					Api.productionService.home(cb);
				}
			}
		} else if (location == Location.CINEMA) {
			if (genreFilter != null) {
                Api.productionService.cinema(genreFilter, cb);
			} else {
                Api.productionService.cinema(cb);
			}
        } else if (location == Location.THEATER) {
			if (genreFilter != null) {
                Api.productionService.theater(genreFilter, cb);
			} else {
                Api.productionService.theater(cb);
			}
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View myView = inflater.inflate(R.layout.fragment_location, container, false);
        lists = myView.findViewById(R.id.lists);

		final Button genreButton = myView.findViewById(R.id.genreButton);

		genreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final MainActivity act = ((MainActivity) getActivity());
				// Each tap inflates a fresh overlay and fetches the genres again, so entries never
				// carry over between openings.
				final View overlay = View.inflate(act, R.layout.genre_overlay, null);
				act.showOverlay(overlay);

				View close_button = overlay.findViewById(R.id.genreClose);
				close_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						act.removeOverlay();
					}
				});

				// Load genre data
				Api.productionService.genres(new Callback<Result<GenreList>>() {
					@Override
					public void success(Result<GenreList> genreListResult, Response response) {
						// Each genre becomes a tappable entry; a tap stores it as the filter,
						// reloads the list and closes the overlay.
						for (final String genre : genreListResult.data.genres) {
							final TextView entry = (TextView) View.inflate(act, R.layout.genre_entry, null);
							entry.setText(genre);
							LinearLayout genres = overlay.findViewById(R.id.genreList);
							genres.addView(entry);

							entry.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									genreFilter = genre;
									loadData();
									act.removeOverlay();
								}
							});
						}
					}

					@Override
					public void failure(RetrofitError error) {
						System.out.println("bar");
						Toast.makeText(act, R.string.network_or_server_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		// Outside home only the genre button shows. Home with FILMS shows only the genre button,
		// home with SERIES shows neither, and home with NONE shows only the films and series
		// buttons, whose taps go to the host activity.
		if (location != Location.HOME) {
			LinearLayout buttons = myView.findViewById(R.id.home_types);
			buttons.setVisibility(View.GONE);
		} else {
			if (filter != Filter.NONE) {
				View filterButtons = myView.findViewById(R.id.home_types);
				filterButtons.setVisibility(View.GONE);
				if (filter != Filter.FILMS) {
					genreButton.setVisibility(View.GONE);
				}
			} else {
				// HOME BUTTONS
				genreButton.setVisibility(View.GONE);
				Button filmsButton = myView.findViewById(R.id.filmsButton);
				Button seriesButton = myView.findViewById(R.id.seriesButton);

				filmsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onFilm();
					}
				});
				seriesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onSeries();
					}
				});
			}
		}

        loadData();

        return myView;
    }

	protected void loadData() {
        // The previous list is removed at once, so the screen stays empty until the reply arrives.
        if (listView != null)
            lists.removeView(listView);
        request(new Callback<Result<ProductionList>>() {
			@Override
			public void success(Result<ProductionList> productionListResult, Response response) {
				// A reply that arrives after the fragment is detached is dropped, since a list
				// view cannot be built without a context.
				if (getContext() == null) return;
                listView = new ProductionListView(getContext(), ProductionListView.WRAP, null, productionListResult.data);
                lists.addView(listView);
			}

			@Override
			public void failure(RetrofitError error) {
				System.out.println(error.toString());
				// The toast takes the container's context rather than getContext, which can be
				// null after detach.
				Toast.makeText(lists.getContext(), R.string.network_or_server_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnHomeTypeChangeListener)
            this.listener = (OnHomeTypeChangeListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnHomeTypeChangeListener");

		((MainActivity) getActivity()).setTitle(getHeader());
    }
}
