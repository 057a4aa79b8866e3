/*
 * Wires four nav buttons to the hosting activity, which must implement
 * OnFragmentInteractionListener and also be a MainActivity. onAttach stores the activity as the
 * listener and hands this fragment to it through setNavFragment. onCreateView gives all buttons
 * one shared click handler, which routes each click to the matching listener method. setActive
 * highlights one button by its index.
 */
package nl.q42.soundfocus.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.MainActivity;

/**
 * The nav bar at the bottom of MainActivity: Discover, Search, Downloads and Profile.
 */
public class MainNavFragment extends Fragment {
    /**
     * The indices match the order of buttonIds, so they can be passed to setActive.
     */
    public static final int DISCOVER = 0;
    public static final int SEARCH = 1;
    public static final int DOWNLOADS = 2;
    public static final int PROFILE = 3;

    public interface OnFragmentInteractionListener {
        void onDiscover();
        void onSearch();
        void onDownloads();
        void onProfile();
    }

    private static final int[] buttonIds = {R.id.navDiscover, R.id.navSearch, R.id.navDownloads, R.id.navProfile};

    OnFragmentInteractionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_main_nav, container, false);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.navDiscover) listener.onDiscover();
                else if (id == R.id.navSearch) listener.onSearch();
                else if (id == R.id.navDownloads) listener.onDownloads();
                else listener.onProfile();
            }
        };
        for (int id : buttonIds) {
            myView.findViewById(id).setOnClickListener(onClick);
        }
        return myView;
    }

    /**
     * Marks the button at index as the active one.
     */
    public void setActive(int index) {
        for (int i = 0; i < buttonIds.length; i++) {
            // Needs the view from onCreateView. Exactly one button is selected when index is 0 to
            // 3, and none otherwise.
            getView().findViewById(buttonIds[i]).setSelected(i == index);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener)
            this.listener = (OnFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        ((MainActivity) context).setNavFragment(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }
}
