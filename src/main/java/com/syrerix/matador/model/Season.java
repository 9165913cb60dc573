/*
 * A season's number and display title, Serializable like the other model classes.
 */
package com.syrerix.matador.model;

import java.io.Serializable;

public class Season implements Serializable {
    public int number;
    public String title;
}
