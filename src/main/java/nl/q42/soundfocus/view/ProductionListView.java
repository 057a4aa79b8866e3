/*
 * Titled section holding a scrolling list of productions, laid out as a vertical line, a
 * horizontal line or a wrapping grid. The constructor picks the layout manager, sets the title and
 * calls updateHeader. updateHeader shows a show-all button only when a MoreApiCall has been set.
 * Pressing that button runs the call and, on success, starts MainActivity with a fragment factory
 * class and the fetched list. The header row is hidden when neither the title nor the button is
 * visible, or when it has been forced off.
 */
package nl.q42.soundfocus.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxItemDecoration;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import nl.q42.soundfocus.ProductionListAdapter;
import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.MainActivity;
import nl.q42.soundfocus.activities.fragments.SingleListFragment;
import nl.q42.soundfocus.api.json.ProductionList;
import nl.q42.soundfocus.api.json.Result;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProductionListView extends LinearLayout {
    final RecyclerView myRecycler;
    private MoreApiCall moreApiCall;
    boolean headerForcedOff = false;

    /**
     * Casts the adapter set in the constructor and replaces the list it shows.
     */
    public void setProductionList(ProductionList productionList) {
        ((ProductionListAdapter)myRecycler.getAdapter()).setProductionList(productionList);
    }

    /**
     * Re-runs updateHeader, so a non-null call reveals the show-all button and null hides it.
     */
    public void setMoreApiCall(MoreApiCall moreApiCall) {
        this.moreApiCall = moreApiCall;
        updateHeader();
    }

    public static final int VERTICAL = LinearLayoutManager.VERTICAL;
    public static final int HORIZONTAL = LinearLayoutManager.HORIZONTAL;
    /**
     * Chosen only to differ from VERTICAL and HORIZONTAL; the constructor sends any orientation
     * other than those two to the wrapping layout.
     */
    public static final int WRAP = VERTICAL + 9999;

    public ProductionListView(final Context context, int orientation, String title, ProductionList list) {
        super(context);
        final View myView = View.inflate(context, R.layout.view_production_list, this);
        myRecycler = myView.findViewById(R.id.recyclerView);
        Drawable spacer = getResources().getDrawable(R.drawable.production_divider);
        // For the linear cases the same orientation value drives both the layout manager and the
        // divider.
        if (orientation == VERTICAL || orientation == HORIZONTAL) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            linearLayoutManager.setOrientation(orientation);
            myRecycler.setLayoutManager(linearLayoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), orientation);
            dividerItemDecoration.setDrawable(spacer);
            myRecycler.addItemDecoration(dividerItemDecoration);
        } else { // WRAP
            // Wrapping grid: items flow into rows spaced evenly, with dividers and an extra
            // BottomOffsetDecoration sized from the nav_height dimension in pixels.
            FlexboxLayoutManager flm = new FlexboxLayoutManager(getContext());
            flm.setJustifyContent(JustifyContent.SPACE_EVENLY);
            flm.setFlexWrap(FlexWrap.WRAP);
            myRecycler.setLayoutManager(flm);
            FlexboxItemDecoration itemDecoration = new FlexboxItemDecoration(context);
            itemDecoration.setOrientation(FlexboxItemDecoration.VERTICAL);
            itemDecoration.setDrawable(spacer);
            myRecycler.addItemDecoration(itemDecoration);
            float h = getResources().getDimension(R.dimen.nav_height);
            myRecycler.addItemDecoration(new BottomOffsetDecoration((int)h));
        }
        myRecycler.setAdapter(new ProductionListAdapter(list));
        TextView listTitle = myView.findViewById(R.id.listName);
        // A null title hides the label, the key "recent" maps to a string resource, and any other
        // text is shown as given.
        if (title == null) {
            listTitle.setVisibility(GONE);
        } else if (title.equals("recent")) {
            listTitle.setText(R.string.recent);
            listTitle.setVisibility(VISIBLE);
        } else {
            listTitle.setText(title);
            listTitle.setVisibility(VISIBLE);
        }
        updateHeader();
    }

    /**
     * Only sets the flag; it takes effect the next time updateHeader runs, which after
     * construction happens only from setMoreApiCall, so call this before that.
     */
    public void forceHeaderOff() {
        headerForcedOff = true;
    }

    private void updateHeader() {
        Button showAllButton = findViewById(R.id.showAllButton);
        if (moreApiCall != null) {
            showAllButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click sends a new request, and the result arrives through the Retrofit
                    // callback.
                    moreApiCall.call(new Callback<Result<ProductionList>>() {
                        @Override
                        public void success(Result<ProductionList> productionListResult, Response response) {
                            TextView listTitle = findViewById(R.id.listName);
                            // The fetched list takes the title as currently shown, for example the
                            // resolved "recent" string rather than the key.
                            productionListResult.data.title = (String) listTitle.getText();
                            Intent intent = new Intent(getContext(), MainActivity.class);
                            // The factory class travels with the list, which is stored under the
                            // factory's own key so that create can read it back.
                            intent.putExtra(MainActivity.DESTINATION_FRAGMENT_FACTORY_EXTRA, CreateSingleProductionListFragment.class);
                            intent.putExtra(CreateSingleProductionListFragment.PRODUCTION_LIST_EXTRA, productionListResult.data);
                            getContext().startActivity(intent);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A failure only shows a short toast, and the screen stays as it is.
                            Toast.makeText(getContext(), R.string.network_or_server_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            showAllButton.setVisibility(VISIBLE);
        } else {
            showAllButton.setVisibility(GONE);
        }
        TextView listTitle = findViewById(R.id.listName);
        listTitle.setAccessibilityHeading(true);
        LinearLayout headerContainer = findViewById(R.id.headerContainer);
        // && binds tighter than ||, so the header is gone if it is forced off or if both title and
        // button are hidden; for example, title GONE and button VISIBLE gives VISIBLE.
        headerContainer.setVisibility(headerForcedOff || listTitle.getVisibility() != VISIBLE && showAllButton.getVisibility() != VISIBLE ? GONE : VISIBLE);
    }

    /**
     * Rebuilds a SingleListFragment from the list that the show-all success handler put in the
     * intent.
     */
    public static class CreateSingleProductionListFragment implements MainActivity.FragmentFactory {
        public static String PRODUCTION_LIST_EXTRA = CreateSingleProductionListFragment.class.getCanonicalName() + ".PRODUCTION_LIST";

        public static Fragment create(Intent intent) {
            ProductionList productionList = (ProductionList) intent.getSerializableExtra(PRODUCTION_LIST_EXTRA);
            return new SingleListFragment(productionList);
        }
    }

    /**
     * Supplied by the owner to fetch the full list; the view only passes in its callback.
     */
    public interface MoreApiCall {
        void call(Callback<Result<ProductionList>> cb);
    }
}
