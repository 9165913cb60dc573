/*
 * A movie as shown in the grid and stored in fav_movies. year is kept as text, and
 * MovieAdapter.filter matches it as text.
 */
package com.syrerix.matador.model;

import java.io.Serializable;

public class Movie implements Serializable {
    public int id;
    public String title;
    public String image;
    public String year = "";
    public double rating;
    public String url;
}
