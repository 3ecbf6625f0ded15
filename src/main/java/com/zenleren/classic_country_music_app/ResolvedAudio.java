/*
 * An immutable pair: both fields are final, set once in the constructor, and neither is checked
 * for null.
 */
package com.zenleren.classic_country_music_app;

/**
 * A track resolved to a playable local file: the track's URL and the cached file's path.
 */
public class ResolvedAudio {
    public final String url;
    public final String path;

    public ResolvedAudio(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
