package api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The accounts of a group; filter is the JSON filter, timestamp keeps the answer out of caches.
 */
public interface GroupApiClient {

    @GET("rest/search/smartpaniccuenta")
    Call<JsonObject> getGroupInfo(@Query("filter") String filter, @Query("_dc") long timestamp);

    static GroupApiClient getService() {
        return ApiClientFactory.getInstance().getService(GroupApiClient.class);
    }

    static void reset() {
        ApiClientFactory.getInstance().reset(GroupApiClient.class);
    }
}
