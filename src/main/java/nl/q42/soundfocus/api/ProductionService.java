/*
 * Declares the catalogue endpoints as asynchronous Retrofit calls, relative to Api's base URL.
 * Most are GET requests, and overloads of the same path differ only in optional genre or type
 * query parameters. Each result is wrapped in Result, except listProductions, which parses the
 * body directly.
 */
package nl.q42.soundfocus.api;

import nl.q42.soundfocus.api.json.GenreList;
import nl.q42.soundfocus.api.json.OldProductionsList;
import nl.q42.soundfocus.api.json.Production;
import nl.q42.soundfocus.api.json.ProductionInfo;
import nl.q42.soundfocus.api.json.ProductionList;
import nl.q42.soundfocus.api.json.ProductionLists;
import nl.q42.soundfocus.api.json.Result;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ProductionService {
    /**
     * Api.getProduction wraps this call and copies the requested id into the returned production.
     */
    @GET("/production/{id}")
    public void getProduction(@Path("id") long id, Callback<Result<Production>> cb);

    /**
     * Uses the same path as genres but parses the response as a plain string array instead of a
     * GenreList.
     */
    @GET("/genres/")
    public void getGenres(Callback<Result<String[]>> cb);

    @GET("/genres/")
    public void genres(Callback<Result<GenreList>> cb);

    @GET("/cinema/")
    public void cinema(Callback<Result<ProductionList>> cb);

    @GET("/cinema/")
    public void cinema(@Query("genre") String genre, Callback<Result<ProductionList>> cb);

    @GET("/theater/")
    public void theater(Callback<Result<ProductionList>> cb);

    @GET("/theater/")
    public void theater(@Query("genre") String genre, Callback<Result<ProductionList>> cb);

    /**
     * Without an id this returns several lists; with an id it returns one list.
     */
    @GET("/discover/")
    public void discover(Callback<Result<ProductionLists>> cb);

    @GET("/discover/{id}/")
    public void discover(@Path("id") String id, Callback<Result<ProductionList>> cb);

    @GET("/home/")
    public void home(Callback<Result<ProductionList>> cb);

    @GET("/home/")
    public void homeWithGenre(@Query("genre") String genre, Callback<Result<ProductionList>> cb);

    @GET("/home/")
    public void homeWithType(@Query("type") String type, Callback<Result<ProductionList>> cb);

    @GET("/home/")
    public void homeWithGenreAndType(@Query("genre") String genre, @Query("type") String type,
                                     Callback<Result<ProductionList>> cb);

    /**
     * Unlike the other catalogue calls, search is a multipart POST. It returns an array of
     * production summaries, not a ProductionList.
     */
    @POST("/search/")
    @Multipart
    public void search(@Part(value="query", encoding = "quoted-printable") String query,
                       Callback<Result<ProductionInfo[]>> cb);

    /**
     * Has no trailing slash and parses the body straight into OldProductionsList, without the
     * Result wrapper.
     */
    @GET("/production")
    public void listProductions(Callback<OldProductionsList> cb);
}
