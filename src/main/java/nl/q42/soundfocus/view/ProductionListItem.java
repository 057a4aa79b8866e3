/*
 * Vertical list row that shows one production's title and poster, and opens the detail screen for
 * that production when tapped. The constructor inflates the row layout and wires the click
 * handler. setProduction must run before the first click, since the handler sends whatever
 * production is stored at that moment.
 */
package nl.q42.soundfocus.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.activities.ProductionDetailActivity;
import nl.q42.soundfocus.api.json.ProductionInfo;

public class ProductionListItem extends LinearLayout {
    private ProductionInfo production;
    final TextView titleView;
    public ProductionListItem(final Context context) {
        super(context);
        this.setOrientation(VERTICAL);
        View.inflate(context, R.layout.production_list_item, this);
        ImageView image = findViewById(R.id.productionImage);
        image.setClipToOutline(true);
        titleView = findViewById(R.id.productionTitle);
        setClickable(true);
        // The listener reads the field at click time, so a later setProduction call changes which
        // production opens.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProductionDetailActivity.class);
                intent.putExtra(ProductionDetailActivity.PRODUCTION_EXTRA, production);
                context.startActivity(intent);
            }
        });
    }

    public void setProduction(ProductionInfo production) {
        this.production = production;
        titleView.setText(production.title);
        ImageView img = findViewById(R.id.productionImage);
        // Without a poster image the view is made invisible rather than gone, so it still takes up
        // its space in the layout.
        if (production.poster == null || production.poster.image == null) {
            img.setVisibility(INVISIBLE);
        } else {
            img.setVisibility(VISIBLE);
            // The poster is scaled and cropped to 563 by 800 pixels, with a placeholder shown
            // while it loads.
            Picasso.get().load(production.poster.image)
                    .placeholder(R.drawable.production_load_placeholder)
                    .resize(563, 800)
                    .centerCrop()
                    .into(img);
        }
    }
}
