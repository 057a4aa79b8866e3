/*
 * Reads a production's files from baseDir/<id>/variants and turns them into times that playback
 * can compare. Light cues come from lightcues.json. Every other .json file there is one variant's
 * ad list, parsed by a reader that fits the format. Theater files encode act and time into one
 * long, and classic files scale a fractional time by 1000. loadAd keeps its result per id for the
 * life of the instance, while loadCues reads the file again on every call.
 */
package nl.q42.soundfocus.playback;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.HashMap;

import nl.q42.soundfocus.api.json.Ad;
import nl.q42.soundfocus.api.json.Cue;
import nl.q42.soundfocus.api.json.TheaterAd;

import org.apache.commons.io.FilenameUtils;

public class ADCache {
    private final String baseDir;
    /**
     * Maps production id to variant name (the file's base name) to that variant's entries in file
     * order. Only loadAd fills it.
     */
    private HashMap<Long, HashMap<String, AdEntry[]>> ads;

    /**
     * Lets loadAd fill an AdEntry array the same way for both source formats.
     */
    private interface RawDataReader {
        int count();
        AdEntry get(int idx);
    }

    public ADCache(String baseDir) {
        ads = new HashMap<>();
        this.baseDir = baseDir;
    }

    private static class TheaterReader implements RawDataReader {
        final TheaterAd[] sourceAd;

        /**
         * The whole file is parsed at construction, so count and get just index the parsed array.
         */
        public TheaterReader(Reader reader) {
            GsonBuilder builder = new GsonBuilder();
            Type theaterAd = new TypeToken<TheaterAd[]>() {
            }.getType();
            sourceAd = builder.create().fromJson(reader, theaterAd);
        }

        @Override
        public int count() {
            return sourceAd.length;
        }

        @Override
        public AdEntry get(int i) {
            AdEntry entry = new AdEntry();
            entry.file = sourceAd[i].file;
            // Packs act and time into one number, so act 2 at time 3500 gives 1*100000000 + 3500 =
            // 100003500, and act 1 keeps its time as is. loadCues uses the same packing, so cues
            // and ad times compare directly. act must be non-null, because it is unboxed.
            entry.time = (sourceAd[i].act - 1) * 100000000 + sourceAd[i].time;
            return entry;
        }

    }

    private static class ClassicReader implements  RawDataReader {
        final Ad[] sourceAd;

        public ClassicReader(Reader reader) {
            GsonBuilder builder = new GsonBuilder();
            Type adType = new TypeToken<Ad[]>() {
            }.getType();
            sourceAd = builder.create().fromJson(reader, adType);

        }

        @Override
        public int count() {
            return sourceAd.length;
        }

        @Override
        public AdEntry get(int i) {
            AdEntry entry = new AdEntry();
            entry.file = sourceAd[i].file;
            // Multiplies by 1000 and the cast truncates, so 12.5 becomes 12500 and 1.2345 becomes
            // 1234.
            entry.time = (long)(sourceAd[i].time * 1000.0);
            return entry;
        }
    }

    /**
     * Returns null when the cue file is missing or reading fails. Otherwise it returns one packed
     * value per cue, in file order.
     */
    public long[] loadCues(long id) {
        File file = new File(String.format("%s/%d/variants/lightcues.json", baseDir, id));
        try (Reader reader = new InputStreamReader(new FileInputStream(file))) {
            GsonBuilder builder = new GsonBuilder();
            Type cueType = new TypeToken<Cue[]>() {
            }.getType();
            Cue[] sourceCue = builder.create().fromJson(reader, cueType);
            long[] out = new long[sourceCue.length];
            // Packs each cue like TheaterReader.get does, for example act 3 at time 20 giving
            // 200000020.
            for (int i = 0; i < sourceCue.length; ++i)
                out[i] = (sourceCue[i].act - 1) * 100000000 + sourceCue[i].time;
            return out;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The cache key is the id alone, so isTheater only chooses the reader on the first call for an
     * id. Later calls return the stored map whatever flag they pass.
     */
    public HashMap<String, AdEntry[]> loadAd(long id, boolean isTheater) {
        if (!ads.containsKey(id)) {
            String path = String.format("%s/%d/variants", baseDir, id);
            File dir = new File(path);
            System.out.println(dir.toString());
            if (!dir.exists()) {
                System.out.println("error");
            }
            HashMap<String, AdEntry[]> variantAds = new HashMap<>();
            // listFiles returns null when the directory is missing, which gives no ads.
            for (File file : dir.exists() ? dir.listFiles() : new File[0]) {
                String fullpath = file.getAbsolutePath();
                // lightcues.json holds cues in a different shape and is read by loadCues, so it is
                // kept out of the variant map.
                if (!FilenameUtils.getName(fullpath).equals("lightcues.json")) {
                    String extension = FilenameUtils.getExtension(fullpath);
                    // Only files ending in lowercase "json" are read. Other files are ignored.
                    if (extension.equals("json")) {
                        try {
                            FileInputStream inputStream = new FileInputStream(file);
                            try (Reader reader = new InputStreamReader(inputStream)) {
                                RawDataReader dataReader;
                                if (isTheater) dataReader = new TheaterReader(reader);
                                else dataReader = new ClassicReader(reader);
                                AdEntry[] ad = new AdEntry[dataReader.count()];
                                for (int i = 0; i < dataReader.count(); ++i) {
                                    ad[i] = dataReader.get(i);
                                }
                                // The base name becomes the variant key, so main.json is stored
                                // under "main".
                                String filename = FilenameUtils.getBaseName(fullpath);
                                variantAds.put(filename, ad);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            System.out.println("xxxx");
            // An empty map is stored too, so a missing directory is not checked again for that id.
            ads.put(id, variantAds);
            return variantAds;
        }
        else
            return ads.get(id);
    }

}
