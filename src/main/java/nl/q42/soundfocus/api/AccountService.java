/*
 * Declares the account endpoints as Retrofit calls. Every call is a multipart POST, and each
 * argument is sent as a quoted-printable part. The paths are relative to the "/account" endpoint
 * that Api builds for this interface. Results arrive asynchronously through the callback. Login
 * and register return a session token, and the profile, logout and update calls identify the
 * session by sending email and token together.
 */
package nl.q42.soundfocus.api;

import nl.q42.soundfocus.api.json.Empty;
import nl.q42.soundfocus.api.json.Result;
import nl.q42.soundfocus.api.json.SessionToken;
import nl.q42.soundfocus.api.json.UserProfile;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;

public interface AccountService {
    @POST("/login/")
    @Multipart
    public void login(@Part(value = "email", encoding = "quoted-printable") String email,
                      @Part(value = "password", encoding = "quoted-printable") String password,
                      Callback<Result<SessionToken>> result);

    /**
     * The UserData part is not a String, so the adapter's Gson converter serializes it into the
     * request.
     */
    @POST("/register/")
    @Multipart
    public void register(@Part(value = "email", encoding = "quoted-printable") String email,
                      @Part(value = "password", encoding = "quoted-printable") String password,
                      @Part(value = "data", encoding = "quoted-printable") UserProfile.UserData data,
                      Callback<Result<SessionToken>> result);

    @POST("/logout/")
    @Multipart
    public void logout(@Part(value = "email", encoding = "quoted-printable") String email,
                         @Part(value = "token", encoding = "quoted-printable") String token,
                         Callback<Result<SessionToken>> result);

    @POST("/profile/")
    @Multipart
    public void profile(@Part(value = "email", encoding = "quoted-printable") String email,
                         @Part(value = "token", encoding = "quoted-printable") String token,
                         Callback<Result<UserProfile>> result);

    /**
     * Both the new password and the current password are sent, so the server can check the current
     * one before changing it.
     */
    @POST("/update/")
    @Multipart
    public void changePassword(@Part(value = "email", encoding = "quoted-printable") String email,
                         @Part(value = "token", encoding = "quoted-printable") String token,
                         @Part(value = "new_password", encoding = "quoted-printable") String newPassword,
                         @Part(value = "current_password", encoding = "quoted-printable") String currentPassword,
                         Callback<Result<SessionToken>> result);

    /**
     * Needs only the email, and its result carries no data.
     */
    @POST("/forgot/")
    @Multipart
    public void forgot(@Part(value = "email", encoding = "quoted-printable") String email,
                         Callback<Result<Empty>> result);
}
