package com.obmeren.lsdthunderclouds;

/**
 * Tags read from an audio file. Each field is "" when the file does not have it.
 */
public class TrackMetadata {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
}
