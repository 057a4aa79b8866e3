/*
 * Builds two Retrofit REST clients when the class is first used. They share one Gson instance and
 * one interceptor that adds query parameters. The production client is rooted at baseUrl, and the
 * account client at baseUrl plus "/account" with reduced logging. The static helpers turn relative
 * paths into full URLs, wrap getProduction, and turn a server error body into a message in the
 * device language.
 */
package nl.q42.soundfocus.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.q42.soundfocus.R;
import nl.q42.soundfocus.api.json.ErrorResult;
import nl.q42.soundfocus.api.json.Production;
import nl.q42.soundfocus.api.json.Result;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class Api {
    /**
     * Read once during class initialization, so setting the "api.baseUrl" property after Api is
     * first used has no effect.
     */
    public final static String baseUrl = System.getProperty("api.baseUrl", "https://api.audioguide.example");
    /**
     * Shared mutable state: the interceptor copies every entry into the query string of each
     * request on both clients at send time, so entries added later apply to later requests.
     */
    public final static HashMap<String, String> queryExtras = new HashMap<>();

    /**
     * A leading slash is added when it is missing: "faq" and "/faq" both give baseUrl + "/faq",
     * and "" gives baseUrl alone.
     */
    public static String qualify(String path) {
        if (path.length() == 0) return Api.baseUrl;
        return Api.baseUrl + (path.charAt(0) == '/' ? "" : "/") + path;
    }

    /**
     * The converter for Joda DateTime is registered here, so both REST converters built from this
     * instance parse DateTime fields.
     */
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(DateTime.class, new DateTimeConverter())
            .create();

    public static final ProductionService productionService;
    public static final AccountService accountService;

    static {
        RequestInterceptor ri = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade requestFacade) {
                for (Map.Entry<String, String> entry : queryExtras.entrySet()) {
                    requestFacade.addQueryParam(entry.getKey(), entry.getValue());
                }
            }
        };

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Api.baseUrl)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(ri)
                .build();

        productionService = restAdapter.create(ProductionService.class);

        // Account requests carry passwords and tokens, so their bodies are not logged
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(Api.baseUrl + "/account")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(ri)
                .build();

        accountService = restAdapter.create(AccountService.class);
    }

    public static void getProduction(final long id, final Callback<Result<Production>> cb) {
        productionService.getProduction(id, new Callback<Result<Production>>() {
            @Override
            public void success(Result<Production> result, Response response) {
                // Overwrites whatever id the body carried with the id that was requested, before
                // the caller's callback sees the result.
                result.data.id = id; // Set the requested id on the result
                cb.success(result, response);
            }

            @Override
            public void failure(RetrofitError error) {
                cb.failure(error);
            }
        });
    }

    public static String getErrorMessage(Context context, Response res) {
        // Translate error message
        try {
            // The error body is parsed as an ErrorResult whose message maps language codes to
            // text.
            ErrorResult err = new GsonBuilder().create().fromJson(IOUtils.toString(res.getBody().in()), ErrorResult.class);
            // The device language wins, then English. For example, a device set to "nl" with only
            // an "en" entry gets the English text.
            String language = Locale.getDefault().getLanguage();
            if (err.message != null) {
                if (err.message.containsKey(language)) {
                    return err.message.get(language);
                }
                if (err.message.containsKey("en")) {
                    return err.message.get("en");
                }
            }
        } catch (Exception e) {
            // Ignore exception
        }

        // Reached when there is no usable message, or when anything above throws, such as a
        // missing body or invalid JSON.
        return context.getResources().getString(R.string.network_or_server_error);
    }
}
