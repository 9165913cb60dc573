/*
 * A series with its details and the episodes of every season together; EpisodePlayer picks one
 * season's episodes from this list. Only id, title, image, year and rating are stored in
 * fav_series.
 */
package com.syrerix.matador.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Serie implements Serializable {
    public int id;
    public String title;
    public String image;
    public String year = "";
    public String date;
    public String genre;
    public String cast;
    public String director;
    public String plot;
    public String tmdb_id;
    public double rating;
    public final ArrayList<Episode> episodes = new ArrayList<>();
}
