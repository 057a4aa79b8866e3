/*
 * Keeps the app-wide list of saved productions, downloads and unpacks their zip files, stores the
 * list as JSON and tells registered listeners when it changes. onCreate loads the stored list,
 * drops unfinished downloads and asks the server for newer versions. Each download runs on its own
 * thread, streams the zip to external storage, unzips it and then marks the entry READY or clears
 * its status. Most changes go through saveAndNotify, which notifies listeners and rewrites the
 * file. Login email and token are kept in the "loginToken" shared preferences.
 */
package nl.q42.soundfocus;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.danlew.android.joda.JodaTimeAndroid;

import nl.q42.soundfocus.api.Api;
import nl.q42.soundfocus.api.json.OldProductionsList;
import nl.q42.soundfocus.api.json.Production;
import nl.q42.soundfocus.api.json.Result;
import nl.q42.soundfocus.api.json.UserProfile;
import nl.q42.soundfocus.playback.ADCache;
import nl.q42.soundfocus.playback.ADDataSourceFactory;
import nl.q42.soundfocus.playback.EarcatchPlayerFactory;
import nl.q42.soundfocus.playback.EarcatchTimeSourceFactory;
import nl.q42.soundfocus.playback.PlayService;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EarcatchApp extends Application {
    /**
     * Counts downloads still running; the done sound plays only when this drops back to zero.
     */
    private final AtomicInteger downloadCounter = new AtomicInteger();
    MediaPlayer downloadDonePlayer;

    private static final String TAG = EarcatchApp.class.getSimpleName();

    private static final String MY_PRODUCTIONS_FILE = "myproductions-2.0.json";
    /**
     * When set, every message passed to log is also written here and flushed at once.
     */
    public static PrintWriter logFile;
    private UserProfile profile;

    public static void log(String msg) {
        Log.d("earcatch", msg);
        if( logFile != null ) {
            logFile.println(msg);
            logFile.flush();
        }
    }

    /**
     * Replaces the request extras of Api, which go with every request; pairs without exactly one
     * "=" are skipped, so "a=1&b&c=2=3" keeps only a=1.
     */
    public void setExtraQuery(String extra) {
        String[] kv = extra.split("&");
        Api.queryExtras.clear();
        for( String s : kv ) {
            String[] keyvalue = s.split("=");
            if( keyvalue.length == 2 ) {
                Api.queryExtras.put(keyvalue[0], keyvalue[1]);
            }
        }
        // The update check runs again so that the next server request carries the new extras.
        checkForUpdates();
    }

    SharedPreferences sharedPreferences;

    public static class LoginData {
        public LoginData(String email, String token) {
            this.email = email;
            this.token = token;
        }
        public String email;
        public String token;

        /**
         * Only the token is checked, so an empty email with a token still counts as set.
         */
        public boolean isSet() {
            return !token.isEmpty();
        }
    }

    /**
     * Missing keys give empty strings, so a fresh install yields data whose isSet is false.
     * sharedPreferences is assigned in onCreate, so calling this earlier throws.
     */
    public LoginData getLoginToken() {
        return new LoginData(
                sharedPreferences.getString("email",""),
                sharedPreferences.getString("authToken",""));
    }
    public void clearLogin() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("authToken");
        editor.remove("email");
        // commit writes synchronously, unlike apply in setLoginToken, which writes in the
        // background.
        editor.commit();
    }
    public void setLoginToken(String email, String authToken) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("authToken", authToken);
        editor.putString("email", email);
        editor.apply();
    }

    private ADCache adCache;

    /**
     * Newest additions come first. load replaces this list object, so a reference taken before
     * load would point to the old list.
     */
    public List<ProductionMeta> myProductions = new ArrayList<>();

    /**
     * Weak keys let a listener's owner be collected without unregistering. Registering again with
     * the same key replaces the earlier listener.
     */
    private final WeakHashMap<Object, ProductionsChangeListener> productionsChangeListeners = new WeakHashMap<>();

    Object productionListMutex = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);

        setupPicasso();

        // The list must be loaded before the cleanup and the update check, since both walk it.
        load();
        cleanUnfinishedDownloads();
        checkForUpdates();

        // All three playback factories share this one ad cache, rooted in the external files
        // directory.
        adCache = new ADCache(getExternalFilePath());
        PlayService.timeSourceFactory = new EarcatchTimeSourceFactory();
        PlayService.adDataSourceFactory = new ADDataSourceFactory(adCache);
        PlayService.adPlayerFactory = new EarcatchPlayerFactory(adCache);

        sharedPreferences = getSharedPreferences("loginToken", MODE_PRIVATE);

        downloadDonePlayer = MediaPlayer.create(this, R.raw.result);
    }

    private void setupPicasso() {
        Picasso picasso = new Picasso.Builder(this).build();
        Picasso.setSingletonInstance(picasso);
    }

    public static void listProductions(Callback<OldProductionsList> cb) {
        Api.productionService.listProductions(cb);
    }

    /**
     * Matches each saved entry to the server list by id and sets updateAvailable when the server
     * copy has a later updated time. Only a flag going from false to true counts as a change, so
     * repeated checks do not rewrite the file. The lock covers only starting the request; the
     * callback runs later, outside it, and a failure is only logged.
     */
    private void checkForUpdates() {
        synchronized (productionListMutex) {
            listProductions(new Callback<OldProductionsList>() {
                @Override
                public void success(OldProductionsList productionsList, Response response) {
                    boolean changed = false;
                    for (ProductionMeta m : myProductions) {
                        for (Production p : productionsList.all) {
                            if (p.id == m.production.id) {
                                if (p.updated.isAfter(m.production.updated)) {
                                    if (!m.updateAvailable)
                                        changed = true;
                                    m.updateAvailable = true;
                                }
                                break;
                            }
                        }
                    }
                    if (changed) {
                        saveAndNotify();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.w(TAG, "checkForUpdates failed: " + error);
                }
            });
        }
    }

    /**
     * Any entry with the same production id is removed first, so each id appears once and the
     * given meta goes to the front. For example, [7, 3] plus 3 gives [3, 7].
     */
    private void addMeta(ProductionMeta meta) {
        synchronized (productionListMutex) {

            myProductions.removeIf(new Predicate<ProductionMeta>() {
                @Override
                public boolean test(ProductionMeta productionMeta) {
                    return (productionMeta.production.id == meta.production.id);
                }
            });

            myProductions.add(0, meta);

            saveAndNotify();
        }
    }

    /**
     * The counter is raised before downloadZip starts its thread; finishDownload decrements it and
     * plays the done sound when it reaches zero.
     */
    public void download(ProductionMeta meta) {
        // The status is set before addMeta, so the saved and notified entry already shows as
        // downloading.
        meta.status = ProductionMeta.Status.DOWNLOADING;
        if(meta.production.parent != null) {
            // We store information about episode parents in the app, so they can be updated as well.
            ProductionMeta parentMeta = getMeta(meta.production.parent);
            // An already saved parent is left as it is. A missing parent is fetched and added when
            // the request returns, separately from the episode's download.
            if (parentMeta == null) {
                Api.getProduction(meta.production.parent, new Callback<Result<Production>>() {
                    @Override
                    public void success(Result<Production> parentProduction, Response response) {
                        ProductionMeta meta = getOrCreateMeta(parentProduction.data);
                        addMeta(meta);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        System.out.println("Failed to download episode parent meta");
                    }
                });
            }
        }
        addMeta(meta);

        downloadCounter.incrementAndGet();
        downloadZip(meta);
    }

    private void downloadZip(ProductionMeta meta) {
        Production p = meta.production;
        // The zip is saved as "<id>.zip" in the external files directory, overwriting an earlier
        // file of that name.
        String fileName = p.id+".zip";
        File existing = new File(getExternalFilesDir(null), fileName);

        new Thread(new Runnable() {
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(Api.qualify(p.download)).build();
                Call call = client.newCall(request);

                try (okhttp3.Response response = call.execute(); FileOutputStream output_stream = new FileOutputStream(existing)) {

                    ResponseBody body = response.body();

                    long received_bytes = 0;
                    long total_bytes = body.contentLength();

                    InputStream stream = body.byteStream();

                    final int buffer_size = 4096;
                    byte[] buffer = new byte[buffer_size];
                    // The loop runs until the end of the stream, also when the length is unknown
                    // (-1); a stream that ends before its Content-Length throws an IOException.
                    int bytes_read;
                    while ((bytes_read = stream.read(buffer)) != -1) {
                        received_bytes += bytes_read;

                        output_stream.write(buffer, 0, bytes_read);

                        if (total_bytes > 0) {
                            // Progress is a percentage. For example, 2048 of 8192 bytes gives 25.
                            // Multiplying before dividing keeps whole-number precision. With an
                            // unknown length of -1 or 0, the progress is left unchanged.
                            meta.downloadProgress = (int) ((100 * received_bytes) / total_bytes);
                        }

                        // TODO: make the data listener available via the application?
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                notifyProductionsChangeListeners();
                            }
                        });
                    }

                /** Unpack. */
                    unzipDataFile(meta, existing.getAbsolutePath());
                } catch (IOException e) {
                    // A cleared status marks the entry as failed; cleanUnfinishedDownloads removes
                    // such entries at the next start.
                    meta.status = null;
                    // Toasts and the listeners' views must be touched from the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                            saveAndNotify();
                        }
                    });
                }

                // Runs after both the success path and an IOException, so the counter comes back
                // down in either case.
                finishDownload();
            }
        }).start();
    }

    /**
     * With two downloads started, the first to finish leaves the count at 1 and stays silent; the
     * second brings it to 0 and plays the sound.
     */
    private void finishDownload() {
        int c = downloadCounter.decrementAndGet();
        if(c==0)
            downloadDonePlayer.start();
    }

    /**
     * Throws an AssertionError instead of returning null when external storage is unavailable.
     */
    private String getExternalFilePath() {
        File efd = getExternalFilesDir(null);
        if (efd != null) {
            return efd.getPath();
        } else {
            throw new AssertionError();
        }
    }

    /**
     * The list entry is found by production id, not by object identity, and then the unpacked
     * folder named after that id is removed.
     */
    public void delete(ProductionMeta meta) {
        myProductions.remove(getMeta(meta.production.id));
        saveAndNotify();
        File fileOrDirectory = new File(getExternalFilePath() + "/" + meta.production.id);
        // An entry whose download failed or whose files are gone has no folder to delete.
        if (fileOrDirectory.exists()) deleteRecursive(fileOrDirectory);
    }

    /**
     * Depth first: children go before their directory, because File.delete fails on a non-empty
     * directory. A directory that cannot be listed, or any failed delete, raises an AssertionError
     * and stops the remaining deletions.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] contents = fileOrDirectory.listFiles();
            if (contents != null) {
                for (File child : contents) {
                    deleteRecursive(child);
                }
            } else {
                throw new AssertionError();
            }
        }
        boolean deleted = fileOrDirectory.delete();
        if(!deleted) {
            throw new AssertionError();
        }
        System.out.println("Deleted " + fileOrDirectory.getName());
    }

    /**
     * Returns the saved entry with a matching id, or else a new meta that is not added to the
     * list; download and addMeta add it.
     */
    public ProductionMeta getOrCreateMeta(Production p) {
        for(ProductionMeta m : myProductions) {
            if(m.production.id == p.id)
                return m;
        }
        return new ProductionMeta(p);
    }

    /**
     * Returns null when no saved entry has this id.
     */
    public ProductionMeta getMeta(long productionId) {
        for(ProductionMeta m : myProductions) {
            if(m.production.id == productionId)
                return m;
        }
        return null;
    }

    /**
     * Returns a snapshot array, so callers iterating it are not affected by later changes to the
     * list.
     */
    public ProductionMeta[] getProductionMetas() {
        return myProductions.toArray(new ProductionMeta[]{});
    }

    public void addProductionsChangeListener(Object key, ProductionsChangeListener listener) {
        productionsChangeListeners.put(key, listener);
    }

    /**
     * Listeners are called in the map's iteration order, which need not match registration order.
     */
    private void notifyProductionsChangeListeners() {
        for(Map.Entry<Object, ProductionsChangeListener> p : productionsChangeListeners.entrySet()) {
            p.getValue().onProductionsChange();
        }
    }

    /**
     * Unpacks into a folder named after the production id. The observer receives a Boolean: true
     * marks the entry READY, false clears its status and shows a toast. In both cases the list is
     * then saved and listeners are told.
     */
    private void unzipDataFile(ProductionMeta meta, String localFileName) {
        String target = getExternalFilePath() + "/" + meta.production.id;
        new UnZipper().unzipAndDelete(localFileName, target, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                boolean success = (Boolean) data;
                if (success) {
                    meta.status = ProductionMeta.Status.READY;
                    System.out.println("Unzip success");
                } else {
                    meta.status = null;

                    Toast.makeText(getApplicationContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                }
                saveAndNotify();
            }
        });
    }

    /**
     * Listeners are notified before the file is written, so they see the change even if saving
     * fails. Any exception while saving is printed and swallowed.
     */
    private void saveAndNotify() {
        notifyProductionsChangeListeners();
        FileWriter writer = null;
        try {
            // TODO: executor?
            File file = new File(getExternalFilesDir(null), MY_PRODUCTIONS_FILE);
            // Written beside the file and then moved over it, so a failed write leaves the list
            // saved last whole.
            File saving = new File(file.getPath() + ".saving");
            writer = new FileWriter(saving);
            Api.gson.toJson(myProductions, writer);
            writer.close();
            if (!saving.renameTo(file)) throw new IOException("Could not replace " + file);
            Log.i(TAG, "Saved file " + file);
        } catch (Exception e) {
            e.printStackTrace(); // TODO
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    private void load() {
        FileReader reader = null;
        try {
            File file = new File(getExternalFilesDir(null), MY_PRODUCTIONS_FILE);
            if (file.exists()) {
                reader = new FileReader(file);
                // TypeToken keeps the generic element type, so Gson builds ProductionMeta objects
                // for the list elements.
                Type type = new TypeToken<ArrayList<ProductionMeta>>() {}.getType();
                // The whole list is replaced by the file contents; on a read or parse error, or an
                // empty file, the empty list created at construction remains.
                ArrayList<ProductionMeta> loaded = Api.gson.fromJson(reader, type);
                if (loaded != null) myProductions = loaded;
            }
        } catch (Exception e) {
            e.printStackTrace(); // TODO
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }


    private void cleanUnfinishedDownloads() {
        // TODO: executor?
        ArrayList<ProductionMeta> toBeRemoved = new ArrayList<>();
        for(ProductionMeta m : myProductions) {
            // Downloads that did not complete, whether still downloading or failed, are dropped at
            // startup because their download threads did not survive. Series parents have no
            // download address and no status, and stay.
            if(m.production.download != null && (m.status == null || m.status == ProductionMeta.Status.DOWNLOADING)) {
                toBeRemoved.add(m);
            }
        }
        // The file is rewritten only when at least one entry was removed.
        if(myProductions.removeAll(toBeRemoved)){
            saveAndNotify();
        }
    }

    /**
     * The profile is held in memory only, so after a restart it stays null until it is set again.
     */
    public void setUserProfile(UserProfile profile) {
        this.profile = profile;
    }
    public UserProfile getUserProfile() {
        return this.profile;
    }
}
