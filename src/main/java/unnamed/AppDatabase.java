/*
 * Keeps favourite channels, movies and series in a local SQLite file, one table per kind, keyed by
 * the item's id. The constructor opens the writable database at once; on first run this creates
 * the tables through onCreate. The open database is kept in sqliteDatabase. Callers such as
 * MovieAdapter write to it directly, while the query methods here read rows back into model
 * objects.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrerix.matador.model.Channel;
import com.syrerix.matador.model.Movie;
import com.syrerix.matador.model.Serie;

import java.util.ArrayList;

/** The local favourites: fav_channel, fav_movies and fav_series. */
public class AppDatabase extends SQLiteOpenHelper {
    public SQLiteDatabase sqliteDatabase;

    public AppDatabase(Context context) {
        super(context, "matador.db", null, 1);
        // Opening here means that the first new AppDatabase call, made in MainActivity.onCreate,
        // does the disk work and the schema creation on the calling thread.
        sqliteDatabase = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so a second row with the same id is rejected rather than stored
        // twice.
        db.execSQL("CREATE TABLE fav_channel (id INTEGER PRIMARY KEY, title TEXT, image TEXT)");
        db.execSQL("CREATE TABLE fav_movies (id INTEGER PRIMARY KEY, title TEXT, image TEXT, year TEXT, rating REAL)");
        db.execSQL("CREATE TABLE fav_series (id INTEGER PRIMARY KEY, title TEXT, image TEXT, year TEXT, rating REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema so far
    }

    public boolean isFavorite(Channel channel) {
        Cursor cursor = sqliteDatabase.rawQuery("SELECT id FROM fav_channel WHERE id = ?",
                new String[]{String.valueOf(channel.id)});
        try {
            // Because id is unique, the count is only ever 0 or 1. ChannelAdapter calls this once
            // for every row it draws.
            return cursor.getCount() > 0;
        } finally {
            // Closed in finally, so the cursor is released even if getCount throws.
            cursor.close();
        }
    }

    public ArrayList<Movie> getFavoriteMovies() {
        ArrayList<Movie> movies = new ArrayList<>();
        Cursor cursor = sqliteDatabase.rawQuery("SELECT id, title, image, year, rating FROM fav_movies", null);
        try {
            while (cursor.moveToNext()) {
                Movie movie = new Movie();
                movie.id = cursor.getInt(0);
                movie.title = cursor.getString(1);
                movie.image = cursor.getString(2);
                // A NULL year keeps Movie's default instead of storing null.
                if (!cursor.isNull(3)) movie.year = cursor.getString(3);
                movie.rating = cursor.getDouble(4);
                movies.add(movie);
            }
        } finally {
            cursor.close();
        }
        return movies;
    }

    /**
     * Mirrors getFavoriteMovies for fav_series, building Serie objects with the same five columns.
     */
    public ArrayList<Serie> getFavoriteSeries() {
        ArrayList<Serie> series = new ArrayList<>();
        Cursor cursor = sqliteDatabase.rawQuery("SELECT id, title, image, year, rating FROM fav_series", null);
        try {
            while (cursor.moveToNext()) {
                Serie serie = new Serie();
                serie.id = cursor.getInt(0);
                serie.title = cursor.getString(1);
                serie.image = cursor.getString(2);
                if (!cursor.isNull(3)) serie.year = cursor.getString(3);
                serie.rating = cursor.getDouble(4);
                series.add(serie);
            }
        } finally {
            cursor.close();
        }
        return series;
    }
}
