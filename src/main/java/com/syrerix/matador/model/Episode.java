/*
 * One episode of a series. Its season and episode numbers are what EpisodePlayer uses to filter
 * and label its rows.
 */
package com.syrerix.matador.model;

import java.io.Serializable;

public class Episode implements Serializable {
    public int id;
    public String title;
    public String oTitle;
    public String image;
    public int season;
    public int episode;
}
