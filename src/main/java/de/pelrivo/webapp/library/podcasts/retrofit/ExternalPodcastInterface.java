/*
 * Declares a form-encoded POST that sends the map as form fields and parses the reply as
 * PodcastEpisodeResponse.
 */
package de.pelrivo.webapp.library.podcasts.retrofit;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ExternalPodcastInterface {
    @FormUrlEncoded
    @POST("get/podcastData.php?")
    Call<PodcastEpisodeResponse> getEpisodes(@FieldMap Map<String, String> paramMap);
}
