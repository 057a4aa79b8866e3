/*
 * Full record of one production, filled field by field from JSON and carrying variants, media
 * fragments, ad items and episodes. The Category enum maps the lowercase JSON values to constants.
 * getInfo reduces a production to the smaller ProductionInfo shape used in lists.
 */
package nl.q42.soundfocus.api.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

public class Production implements Serializable {
    public Category category;
    public Boolean series;
    public String title;
    public long id;
    public String image;
    public String image_wide;
    public String description;
    public String type;
    public String length;
    public Integer age;
    public DateTime updated;
    public List<Variant> variants;
    public Fragment[] media;
    public Ad[] ad;
    public ProductionInfo[] episodes;
    public String ad_language;
    public List<String> kijkwijzer;
    public List<String> bbfc;
    public String download;
    public String image_alt;
    public String image_wide_alt;
    public String cast;
    public String voice;
    public String director;
    public String[] genres;
    public String release;
    public String company;
    public Poster poster;
    public List<Production> productions;
    public Long parent;
    public long filesize;

    /**
     * Defaults to false for every production that is parsed or created.
     */
    public boolean dummy = false;

    /**
     * Copies the list fields into a new ProductionInfo and builds more as a path, so id 42 gives
     * "/production/42/", which ProductionInfo.getMoreProduction turns back into 42. parent is not
     * copied, so it stays null in the result.
     */
    public ProductionInfo getInfo() {
        ProductionInfo info = new ProductionInfo();
        info.title = this.title;
        info.poster = this.poster;
        info.category = this.category;
        info.series = this.series;
        info.more = String.format("/production/%d/", this.id);
        info.download = this.download;
        info.episodes = this.episodes;
        return info;
    }

    /**
     * Gson reads the lowercase JSON strings "home", "theater" and "cinema" into these constants
     * through the SerializedName annotations.
     */
    public static enum Category {
        @SerializedName("home")
        HOME,
        @SerializedName("theater")
        THEATER,
        @SerializedName("cinema")
        CINEMA
    }


    public static class Fragment implements Serializable {
        public String image;
        public String title;
        public String thumb;
        public String video;
        public String description;
    }
}
