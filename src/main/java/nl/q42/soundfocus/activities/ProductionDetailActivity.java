/*
 * Shows the detail page for the production passed in the launching intent, and lets the user
 * download, play or delete its audio. onCreate reuses the application's cached meta when it holds
 * a non-dummy production; otherwise it fetches the production from the API. Both paths end in
 * setup, which builds the layout, the description popup, the meta line, the age icon, the download
 * controls and the preview list. Download controls register with the application, so updateState
 * reruns when productions change. The poster load also drives the blurred background and calls
 * addMoreGenre once it succeeds or fails.
 */
package nl.q42.soundfocus.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.BreakIterator;
import java.util.StringJoiner;

import jp.wasabeef.blurry.Blurry;

import nl.q42.soundfocus.ContentRatingHelper;
import nl.q42.soundfocus.ContentRatingSystem;
import nl.q42.soundfocus.EarcatchApp;
import nl.q42.soundfocus.ProductionMeta;
import nl.q42.soundfocus.ProductionsChangeListener;
import nl.q42.soundfocus.R;
import nl.q42.soundfocus.api.Api;
import nl.q42.soundfocus.api.json.Production;
import nl.q42.soundfocus.api.json.ProductionInfo;
import nl.q42.soundfocus.api.json.ProductionList;
import nl.q42.soundfocus.api.json.Result;
import nl.q42.soundfocus.view.ProductionListView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProductionDetailActivity extends Activity {
    /**
     * The extra key is prefixed with this class's canonical name. This keeps it apart from keys
     * built the same way in other classes.
     */
    public final static String PRODUCTION_EXTRA = ProductionDetailActivity.class.getCanonicalName() + ".PRODUCTION";
    /**
     * Holds a strong reference to the Picasso target for as long as the activity lives, so the
     * pending load still has an object to call back into.
     */
    Target posterLoadTarget;
    /**
     * Assigned first in setup. Every other helper reads this field, so each of them must run after
     * setup has started.
     */
    Production production;
    /**
     * Non-null only while the description popup is open. A tap on the description sets it, and the
     * close button clears it.
     */
    PopupWindow popup;
    /**
     * Detached from the page layout in setup and reused as the popup's content view.
     */
    View metaContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which only happens later
        // inside setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The extra must be present. The id from getMoreProduction is the key for both the cache
        // lookup and the API fetch.
        ProductionInfo prod = (ProductionInfo) getIntent().getSerializableExtra(PRODUCTION_EXTRA);
        ProductionMeta meta = ((EarcatchApp)getApplication()).getMeta(prod.getMoreProduction());
        // A dummy production carries only poster, download and id, which is too little to render
        // the page, so the full production is fetched instead.
        if (meta != null && !meta.production.dummy) {
            setup(meta.production);
        } else {
            // On failure only a toast is shown and setup never runs, so no layout is set for this
            // activity.
            Api.getProduction(prod.getMoreProduction(), new Callback<Result<Production>>() {
                @Override
                public void success(Result<Production> production, Response response) {
                    setup(production.data);
                }

                @Override
                public void failure(RetrofitError error) {
                    System.out.println(error.toString());
                    Toast.makeText(ProductionDetailActivity.this, R.string.network_or_server_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Builds a minimal Production from list data. The dummy flag makes the download handler fetch
     * the full production first, and makes onCreate ignore a cached copy.
     */
    private static Production goodEnoughForDownloading(ProductionInfo pi) {
        Production p = new Production();
        p.poster = pi.poster;
        p.download = pi.download;
        p.id = pi.getMoreProduction();
        p.dummy = true;
        return p;
    }

    /**
     * Adds one row per episode to seriesDownloadBlock; a null episode array leaves the block
     * empty. Each row tracks its own download state through the episode's id. Tapping a row opens
     * a new detail page for that episode.
     */
    private void addSeriesParts() {
        if (production.episodes == null)
            return;

        LinearLayout episodes = findViewById(R.id.seriesDownloadBlock);
        for(ProductionInfo epInfo: production.episodes) {
            View episodeBlock = getLayoutInflater().inflate(R.layout.block_series_episode_download, null);
            View downloadSingle = episodeBlock.findViewById(R.id.downloadButton);
            View playSingle = episodeBlock.findViewById(R.id.play_status_visual);
            View deleteSingle = episodeBlock.findViewById(R.id.deleteButton);
            TextView downloadingSingle = episodeBlock.findViewById(R.id.downloadingText);
            TextView title = episodeBlock.findViewById(R.id.episodeTitle);
            title.setText(epInfo.title);

            // A dummy production is used here; the full episode is fetched when it is downloaded.
            setupDownloadPlayAndDelete(downloadSingle, playSingle, deleteSingle, downloadingSingle, goodEnoughForDownloading(epInfo), epInfo.getMoreProduction());

            episodeBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goToProduction = new Intent(getApplicationContext(), ProductionDetailActivity.class);
                    // The episode's ProductionInfo becomes the new activity's extra, so that page
                    // takes the same cache-or-fetch path in onCreate.
                    goToProduction.putExtra(PRODUCTION_EXTRA, epInfo);
                    startActivity(goToProduction);
                }
            });
            episodes.addView(episodeBlock);
        }
    }

    /**
     * The order of steps matters here. The field is set before any helper reads it, and
     * setContentView runs before any findViewById.
     */
    private void setup(final Production loaded) {
        production = loaded;
        setContentView(R.layout.activity_production_page);

        View backButton = findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final TextView titleView = findViewById(R.id.titleHeader);

        final TextView metaInfoView = findViewById(R.id.metaInfo);

        final TextView fullDescription = findViewById(R.id.fullDescription);

        final ImageView posterImg = findViewById(R.id.posterImg);

        titleView.setText(production.title);

        // A view can have only one parent. The meta block is therefore removed from the page
        // before the popup reuses it as content, and setupMetaDisplay fills it first.
        metaContainer = findViewById(R.id.meta_container);
        ViewGroup p = findViewById(R.id.productionDetail);
        p.removeView(metaContainer);
        setupMetaDisplay();

        String shortenedDescription = shortenDescription(production.description);
        String more = getResources().getString(R.string.more);
        // The description gets a space and then the "more" text; the space is left out when the
        // shortened description is empty.
        SpannableString builder = new SpannableString(shortenedDescription + (shortenedDescription.length() > 0 ? " " : "") + more);
        // Colors the "more" text with the button color and without an underline. It is only a
        // style; the click itself is handled by the listener on the whole text view.
        CharacterStyle characterStyle = new CharacterStyle() {
            @Override
            public void updateDrawState(TextPaint tp) {
                tp.setColor(getColor(R.color.button_background));
                tp.setUnderlineText(false);
            }
        };
        fullDescription.setMovementMethod(LinkMovementMethod.getInstance());
        // The span covers the last more.length() characters. For example, "Abc" plus " " plus a
        // 4-letter "more" gives 8 characters, so the span covers 4 to 8.
        builder.setSpan(characterStyle, builder.length() - more.length(), builder.length(), Spanned.SPAN_COMPOSING);
        fullDescription.setText(builder);
        fullDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View main = findViewById(R.id.productionDetail);
                // Each tap makes a new focusable popup sized to the current width and height of
                // productionDetail, and keeps it in the field so the close button can dismiss it.
                popup = new PopupWindow(metaContainer, main.getWidth(), main.getHeight(), true);
                popup.showAtLocation(main, Gravity.CENTER, 0, 0);
            }
        });

        setupPoster(posterImg);

        View downloadSingle = findViewById(R.id.button_downloadSingleAD);
        View playSingle = findViewById(R.id.button_playSingleAD);
        View deleteSingle = findViewById(R.id.button_deleteSingleAD);
        TextView downloadingSingle = findViewById(R.id.button_downloadingSingleAD);

        // Joins whichever of release, duration, type and company are non-empty. For example,
        // release 2019 and type Film with the other two empty give "2019 • Film".
        StringJoiner metaJoiner = new StringJoiner(" • ");

        if (production.release != null && !production.release.isEmpty()) {
            metaJoiner.add(production.release);
        }
        if (production.length != null && !production.length.isEmpty()) {
            metaJoiner.add(getResources().getString(R.string.duration_tag, production.length));
        }
        if (production.type != null && !production.type.isEmpty()) {
            metaJoiner.add(production.type);
        }
        if (production.company != null && !production.company.isEmpty()) {
            metaJoiner.add(production.company);
        }


        // Picks the rating system for this production. The age icon is shown only when that system
        // returns an icon for it.
        ContentRatingSystem contentRatingSystem = ContentRatingHelper.findContentRatingSystem(this, production);

        ContentRatingSystem.ContentRatingIcon icon = contentRatingSystem.getAgeIcon(production);
        ImageView ageIconView = findViewById(R.id.ageImageView);
        if (icon != null) {
            ageIconView.setVisibility(View.VISIBLE);
            ageIconView.setImageResource(icon.resourceId);
            ageIconView.setContentDescription(icon.description);
        } else {
            ageIconView.setVisibility(View.GONE);
        }

        metaInfoView.setText(metaJoiner.toString());

        // A series hides the single-production controls and gets one download row per episode.
        // Otherwise the series block is hidden and the single controls use the production's own
        // id.
        if (production.series) {
            downloadSingle.setVisibility(View.GONE);
            playSingle.setVisibility(View.GONE);
            deleteSingle.setVisibility(View.GONE);
            downloadingSingle.setVisibility(View.GONE);

            addSeriesParts();
        } else {
            LinearLayout seriesDownloadBlock = findViewById(R.id.seriesDownloadBlock);
            seriesDownloadBlock.setVisibility(View.GONE);
            setupDownloadPlayAndDelete(downloadSingle, playSingle, deleteSingle, downloadingSingle, production, production.id);
        }

        addProductionPreviewMedia();
    }

    /**
     * Fetches a list for the production's first genre: the home list for HOME and the cinema list
     * for CINEMA. For other categories no request is sent and the block stays visible but empty. A
     * failure is only printed.
     */
    private void addMoreGenre() {
        LinearLayout moreGenreBlock = findViewById(R.id.moreGenreBlock);

        if (production.genres != null && production.genres.length > 0) {
            final String moreGenre = production.genres[0];
            Callback<Result<ProductionList>> cb = new Callback<Result<ProductionList>>() {
                @Override
                public void success(Result<ProductionList> productionListsResult, Response response) {
                    ProductionListView prodList = new ProductionListView(ProductionDetailActivity.this, ProductionListView.HORIZONTAL, getResources().getString(R.string.more_genre_header, moreGenre), productionListsResult.data);
                    moreGenreBlock.addView(prodList);
                    // Paging the horizontal list repeats the same category-based request with the
                    // same genre.
                    prodList.setMoreApiCall(new ProductionListView.MoreApiCall() {
                        @Override
                        public void call(Callback<Result<ProductionList>> cb) {
                            if (production.category == Production.Category.HOME) {
                                Api.productionService.homeWithGenre(moreGenre, cb);
                            } else if (production.category == Production.Category.CINEMA) {
                                Api.productionService.cinema(moreGenre, cb);
                            }
                        }
                    });
                }

                @Override
                public void failure(RetrofitError error) {
                    System.out.println(error.toString());
                }
            };
            if (production.category == Production.Category.HOME) {
                Api.productionService.homeWithGenre(moreGenre, cb);
            } else if (production.category == Production.Category.CINEMA) {
                Api.productionService.cinema(moreGenre, cb);
            }
        } else {
            moreGenreBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one caption and value row to the table. A null or empty value adds nothing, so the
     * popup shows only known fields.
     */
    private void addIfNotNullOrEmpty(TableLayout table, int caption, String info) {
        if (info == null || info.isEmpty())
            return;

        TableRow newRow = (TableRow)getLayoutInflater().inflate(R.layout.row_meta_info, null);

        TextView newCap = newRow.findViewById(R.id.caption);
        newCap.setTextAppearance(R.style.TextAppearance_MediumStrong);
        TextView newData = newRow.findViewById(R.id.info);
        newData.setTextAppearance(R.style.TextAppearance_Medium);

        newCap.setText(caption);
        newData.setText(info);
        table.addView(newRow);
    }

    /**
     * Needs metaContainer to be set and detached. The close handler checks for null, so a tap with
     * no open popup does nothing.
     */
    private void setupMetaDisplay() {
        metaContainer.findViewById(R.id.productionMetaClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                }
            }
        });

        TextView metaTitle = metaContainer.findViewById(R.id.productionMetaTitle);
        metaTitle.setText(production.title);

        TextView metaFullDescription = metaContainer.findViewById(R.id.metaFullDescription);
        metaFullDescription.setText(production.description);

        ContentRatingHelper.populateKijkwijzer(this, metaContainer.findViewById(R.id.content_rating), production);

        TableLayout metaInfoTable = metaContainer.findViewById(R.id.metaTable);

        addIfNotNullOrEmpty(metaInfoTable, R.string.activity_production_detail_director, production.director);
        addIfNotNullOrEmpty(metaInfoTable, R.string.activity_production_detail_cast, production.cast);
        addIfNotNullOrEmpty(metaInfoTable, R.string.activity_production_detail_language, production.ad_language);
        addIfNotNullOrEmpty(metaInfoTable, R.string.activity_production_detail_voice, production.voice);

        // The genres are joined with ", " into a single entry, so the bullet separator never
        // appears. For example, Drama and Comedy give "Drama, Comedy".
        StringJoiner metaJoiner = new StringJoiner(" • ");
        if (production.genres != null && production.genres.length > 0) {
            StringJoiner join = new StringJoiner(", ");
            for (String genre: production.genres) {
                join.add(genre);
            }
            metaJoiner.add(join.toString());

            addIfNotNullOrEmpty(metaInfoTable, R.string.genre_label, metaJoiner.toString());
        }
    }

    /**
     * Wires one set of controls to the download state stored under prodId. The production may be a
     * dummy one for an episode. The change listener is registered with the download button passed
     * along.
     */
    private void setupDownloadPlayAndDelete(View downloadButton, View playButton, View deleteButton, TextView downloadingText,
                                            Production production, long prodId) {
        EarcatchApp app = (EarcatchApp)getApplication();
        app.addProductionsChangeListener(downloadButton, new ProductionsChangeListener() {
            @Override
            public void onProductionsChange() {
                updateState(downloadButton, playButton, deleteButton, downloadingText, production, prodId);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToPlay = new Intent(getApplicationContext(), EarcatchPlayActivity.class);
                // For an episode row, the production handed to the player is the dummy one built
                // from the list data.
                goToPlay.putExtra(EarcatchPlayActivity.PRODUCTION_EXTRA, production);
                startActivity(goToPlay);
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or dummy production is first replaced by a fresh fetch by id, and only
                // then is its meta created and the download started.
                if (production == null || production.dummy) {
                    Api.getProduction(prodId, new Callback<Result<Production>>() {
                        @Override
                        public void success(Result<Production> episode, Response response1) {
                            ProductionMeta episodeMeta = app.getOrCreateMeta(episode.data);
                            app.download(episodeMeta);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            System.out.println("Failed to download episode meta");
                            Toast.makeText(ProductionDetailActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    ProductionMeta prodMeta = app.getOrCreateMeta(production);
                    app.download(prodMeta);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete button is visible only when the meta status is READY, so a meta
                // exists under prodId when it can be tapped.
                ProductionMeta deleteMeta = app.getMeta(prodId);
                app.delete(deleteMeta);
            }
        });

        // Applies the current state right away, so the buttons are correct before any change
        // notification arrives.
        updateState(downloadButton, playButton, deleteButton, downloadingText, production, prodId);
    }

    /**
     * A missing meta or status shows only the download button. READY shows play and delete, and
     * DOWNLOADING shows only the progress text. Any other status leaves the current visibilities
     * unchanged.
     */
    private void updateState(View downloadButton, View playButton, View deleteButton, TextView downloadingText,
                             Production production, long prodId) {
        EarcatchApp app = (EarcatchApp)getApplication();
        ProductionMeta meta = app.getMeta(prodId);
        if (meta != null && meta.status != null) {
            if (meta.status == ProductionMeta.Status.READY) {
                downloadButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                downloadingText.setVisibility(View.GONE);
            } else if (meta.status == ProductionMeta.Status.DOWNLOADING) {
                downloadButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                downloadingText.setVisibility(View.VISIBLE);
                // The download progress value is formatted into the downloading string resource.
                downloadingText.setText(getResources().getString(R.string.downloading, meta.downloadProgress));
            }
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            downloadingText.setVisibility(View.GONE);
        }
    }

    private void setupPoster(final ImageView posterImg) {
        if (production.poster != null && production.poster.image != null) {
            posterLoadTarget = new Target() {
                @Override
                public void onBitmapLoaded (final Bitmap bitmap, Picasso.LoadedFrom from){
                    System.out.println("Okay, loaded");

                    // Posts to the main looper, so addMoreGenre and all view changes run on the UI
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The more-genre block is filled once the poster bitmap has arrived,
                            // or failed, or at once when there is no poster.
                            addMoreGenre();

                            posterImg.setImageBitmap(bitmap);

                            // Crop a centered 9:16 portrait slice using the full height
                            int newWidth = bitmap.getHeight() * 9 / 16;
                            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - newWidth) / 2, 0, newWidth, bitmap.getHeight());

                            Bitmap blurredBitmap = Blurry.with(getApplicationContext()).radius(50).from(croppedBitmap).get();

                            // Gradually fade the bottom rows down to alpha 0
                            int heightOfFade = blurredBitmap.getHeight() / 7;
                            for(int y = 0; y < heightOfFade; ++y) {
                                float ratio = (float)y / heightOfFade;
                                int a = (int)(0xFF - 0xFF * ratio * ratio) << 24;
                                for(int x = 0; x < blurredBitmap.getWidth(); ++x) {
                                    int p = blurredBitmap.getPixel(x, blurredBitmap.getHeight() - heightOfFade + y);
                                    // Keeps the pixel's RGB bits and replaces only the alpha byte
                                    // with the row's alpha.
                                    int p2 = p & 0x00FFFFFF | a;
                                    blurredBitmap.setPixel(x, blurredBitmap.getHeight() - heightOfFade + y, p2);
                                }
                            }

                            ImageView background = findViewById(R.id.productionBackgroundImage);
                            background.setImageBitmap(blurredBitmap);
                        }
                    });
                }

                // A failed load still fills the genre block, so it does not depend on the poster
                // succeeding.
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    System.out.println("What!!!");
                    addMoreGenre();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    System.out.println("prepare");
                }
            };
            System.out.println("Starting to load...");
            // The image is resized to the poster dimensions and center-cropped before it reaches
            // the target. The crop and blur above work on that resized bitmap.
            Picasso.get().load(production.poster.image).placeholder(R.drawable.production_load_placeholder)
                    .resize(getResources().getDimensionPixelSize(R.dimen.production_page_poster_width),
                            getResources().getDimensionPixelSize(R.dimen.production_page_poster_height)).centerCrop()
                    .into(posterLoadTarget);
            if (production.poster.description != null) {
                posterImg.setContentDescription(production.poster.description);
            }
        } else {
            // With no poster image, the poster view is hidden and the genre block is filled right
            // away.
            posterImg.setVisibility(View.GONE);
            addMoreGenre();
        }
    }

    private String getCaptionForFragment(Production.Fragment fragment) {
        return fragment.title;
    }


    /**
     * An empty or null media array hides the list. Otherwise each fragment gets one item with its
     * title and thumbnail, and tapping the thumbnail opens PreviewActivity with that fragment.
     */
    private void addProductionPreviewMedia() {
        if (production.media == null || production.media.length == 0) {
            findViewById(R.id.fragmentsList).setVisibility(View.GONE);
            return;
        }
        LinearLayout fragmentsList = findViewById(R.id.fragmentsList);
        for(final Production.Fragment fragment: production.media) {
            LinearLayout newItem = (LinearLayout)this.getLayoutInflater().inflate(R.layout.production_preview_item, null);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goToPreview = new Intent(getApplicationContext(), PreviewActivity.class);
                    goToPreview.putExtra(PreviewActivity.PREVIEW_URL_EXTRA, fragment);
                    startActivity(goToPreview);
                }
            };

            TextView title = newItem.findViewById(R.id.title);
            title.setText(getCaptionForFragment(fragment));
            ImageView imageView = newItem.findViewById(R.id.thumb);

            Picasso.get().load(fragment.thumb).placeholder(R.drawable.production_load_placeholder)
                    .resize(getResources().getDimensionPixelSize(R.dimen.production_preview_width),
                            getResources().getDimensionPixelSize(R.dimen.production_preview_height)).centerCrop()
                    .into(imageView);

            fragmentsList.addView(newItem);

            imageView.setContentDescription(fragment.description);
            // Only the thumbnail is clickable, not the whole item.
            newItem.findViewById(R.id.thumb).setOnClickListener(clickListener);
        }
    }

    /**
     * Longer texts are cut at the first word boundary after offset 200, and "..." is appended only
     * when text remains after the cut.
     */
    private static String shortenDescription(String descr) {
        if (descr == null) {
            return "";
        }
        // Texts of up to 200 characters are shown in full with no ellipsis. A null description
        // gives an empty string, so only the "more" link is shown.
        if (descr.length() <= 200) {
            return descr;
        }
        BreakIterator bi = BreakIterator.getWordInstance();
        bi.setText(descr);
        // Because the end of the text is itself a boundary, pos is at most the length. For
        // example, a 205-character text whose last word starts before 200 gives pos 205, so the
        // whole text is returned without "...".
        int pos = bi.following(200);
        int actual = Math.min(pos, descr.length());
        return descr.substring(0, pos) + (actual<descr.length()?"...":"");
    }
}
