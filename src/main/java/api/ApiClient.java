/*
 * Declares the Retrofit endpoints, relative to the base URL that ApiClientFactory builds from the
 * server setting. uploadFile and downloadFile take a full URL instead. reset drops the cached
 * service so the next getService call builds a new one.
 */
package api;

import app.messages.model.MessagesResponse;
import app.polls.model.PollsResponse;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import request.LoginBody;
import request.LoginCredentials;
import response.SecondaryTranslationResponse;
import response.TranslationResponse;
import app.login.model.LoginResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The server's API, on the server setting's base URL (ApiClientFactory).
 */
public interface ApiClient {

    @Multipart
    @POST
    Call<Object> uploadFile(@Url String url, @Part MultipartBody.Part file);

    @POST("rest/login")
    Call<LoginResponse> login(@Body LoginCredentials credentials);

    @POST("rest/login/auto")
    Call<LoginResponse> autoLogin(@Body LoginBody body);

    /**
     * The token is a query parameter, so it is part of the request URL.
     */
    @GET("rest/translations")
    Call<TranslationResponse> getTranslations(@Query("token") String token);

    @GET("rest/translations/secondary")
    Call<SecondaryTranslationResponse> getSecondaryTranslations(@Query("token") String token);

    @GET("rest/search/mensajes")
    Call<MessagesResponse> getMessages(@Query("filter") String filter, @Query("sort") String sort);

    @GET("rest/search/encuestas")
    Call<PollsResponse> getPolls(@Query("filter") String filter);

    /**
     * ResponseBody hands back the raw bytes with no Gson conversion, which suits file content.
     */
    @GET
    Call<ResponseBody> downloadFile(@Url String url);

    /**
     * Drops the service, so that the next use is built on the current server setting.
     */
    static void reset() {
        ApiClientFactory.getInstance().reset(ApiClient.class);
    }
}
