package ff;

import java.util.List;

import hb.CountryResponse;
import jb.Provider;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The provider catalogue of the app: the countries it is offered in and the monitoring providers
 * of a country.
 */
public interface ApiService {

    @GET("rest/providers/countries")
    Call<CountryResponse> getCountries(@Query("appId") String appId);

    @GET("rest/providers")
    Call<List<Provider>> getProvidersByCountry(@Query("countryId") String countryId, @Query("appId") String appId);
}
