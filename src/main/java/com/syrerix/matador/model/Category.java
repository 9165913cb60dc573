/*
 * One serializable node of the menu tree. A bouquet holds child categories, and any node can carry
 * the channels, movies or series loaded for it. Because it is Serializable, a whole subtree can
 * travel as an intent extra, as MainActivity does with CATEGORY.
 */
package com.syrerix.matador.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A menu tile: a bouquet, a live / movie / series category, or one of their children. */
public class Category implements Serializable {
    public int id;
    public String title;
    public String image;
    public String background;
    /** Inside a bouquet: 1 live, 2 movies, 3 series. */
    public int type;
    /**
     * Created empty and final, so code can add to these lists without a null check.
     */
    public final ArrayList<Category> categories = new ArrayList<>();
    public final ArrayList<Channel> channels = new ArrayList<>();
    public final ArrayList<Movie> movies = new ArrayList<>();
    public final ArrayList<Serie> series = new ArrayList<>();
}
