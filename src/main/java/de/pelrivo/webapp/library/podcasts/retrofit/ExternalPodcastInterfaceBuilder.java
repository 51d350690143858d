/*
 * Builds the podcast API client from a base URL held in a string resource, decoding JSON replies
 * with Gson.
 */
package de.pelrivo.webapp.library.podcasts.retrofit;

import android.content.Context;

import de.pelrivo.webapp.library.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ExternalPodcastInterfaceBuilder {
    public static ExternalPodcastInterface buildExternalPodcastInterface(Context context) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_url_external_podcast))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(ExternalPodcastInterface.class);
    }
}
