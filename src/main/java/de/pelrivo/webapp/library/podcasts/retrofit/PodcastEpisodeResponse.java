/*
 * Field holder that Gson fills by name from the podcast reply; category and data stay untyped
 * Objects.
 */
package de.pelrivo.webapp.library.podcasts.retrofit;

public class PodcastEpisodeResponse {
    public String title;
    public String description;
    public String img;
    public String feedUrl;
    public String shareUrl;
    public Object category;
    public int error;
    public String errorMsg;
    public Object data;
}
