/*
 * A live channel with its stream URL and cached programme guide. Each of the current and next
 * programmes has a title, a description and a start and end time. It is Serializable so it can be
 * passed in intents like the other model classes.
 */
package com.syrerix.matador.model;

import java.io.Serializable;

/** A live channel and its cached EPG (start / end in epoch seconds). */
public class Channel implements Serializable {
    public int id;
    public String title;
    public String image;
    public String url;
    public String current;
    public String desc_current;
    public long start_current;
    public long end_current;
    public String next;
    public String desc_next;
    public long start_next;
    public long end_next;
}
