/*
 * Holds one immutable track: its title, its audio URL in path, a description and a type; the
 * player and the cache tell tracks apart by path alone.
 */
package com.zenleren.classic_country_music_app;

/**
 * One track of a playlist. Its path is the audio URL, which also identifies it.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
