/*
 * Shows movies in a RecyclerView grid for MovieActivity. The adapter keeps its own copy of the
 * list, so filter can replace the shown items from any source list without changing the caller's.
 * Binding loads each poster with Glide. A click opens MoviePlayer with the movie as an extra, and
 * a long press adds or removes the movie in fav_movies through Global.db.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrerix.matador.Global;
import com.syrerix.matador.MovieActivity;
import com.syrerix.matador.MoviePlayer;
import com.syrerix.matador.R;
import com.syrerix.matador.model.Movie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/** The movie grid: click plays, long press toggles the favourite. */
public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.ItemViewHolder> {
    public final MovieActivity activity;
    public final ArrayList<Movie> items;

    public MovieAdapter(MovieActivity movieActivity, ArrayList<Movie> movies) {
        activity = movieActivity;
        // The copy matters because filter clears items; without it, filtering would empty the
        // caller's list.
        items = new ArrayList<>(movies);
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView title;

        public ItemViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is inflated with the parent for its layout params but not attached;
        // RecyclerView attaches it itself.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        final Movie movie = items.get(position);
        holder.title.setText(movie.title);
        Glide.with(activity).load(movie.image).placeholder(R.drawable.logo).into(holder.image);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewHelper.applyLollipopStyle(holder.image);
        }
        // The listeners are set on every bind, so a recycled holder always acts on the movie it
        // shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MoviePlayer.class);
                intent.putExtra("MOVIE", movie);
                activity.startActivity(intent);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // delete returns the number of rows removed, and 0 means the movie was not a
                // favourite, so it is inserted. The first long press adds the movie and the second
                // removes it.
                if (Global.db.sqliteDatabase.delete("fav_movies", "id = ?", new String[]{String.valueOf(movie.id)}) == 0) {
                    ContentValues values = new ContentValues();
                    values.put("id", movie.id);
                    values.put("title", movie.title);
                    values.put("image", movie.image);
                    values.put("year", movie.year);
                    values.put("rating", movie.rating);
                    Global.db.sqliteDatabase.insert("fav_movies", null, values);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    /**
     * Shows the movies of source that match the spinner positions: order 0 as given, 1 rating up,
     * 2 rating down, 3 name up, 4 name down; year 0 any, p the year Global.year - (p - 1); text a
     * part of the title, case ignored.
     */
    public void filter(ArrayList<Movie> source, int order, int year, String text) {
        // Example: with Global.year = Y, position 1 gives Y and position 3 gives Y - 2; position 0
        // leaves wantedYear null, so no year filter applies.
        String wantedYear = year > 0 ? String.valueOf(Global.year - (year - 1)) : null;
        // Locale.ROOT makes the lowercasing the same on every device locale.
        String part = text == null ? "" : text.toLowerCase(Locale.ROOT);

        ArrayList<Movie> result = new ArrayList<>();
        for (Movie movie : source) {
            // Years are compared as text, so once a year is chosen, movies with a missing or
            // differently written year are left out.
            if (wantedYear != null && !wantedYear.equals(movie.year)) continue;
            // With search text given, movies without a title are left out.
            if (!part.isEmpty() && (movie.title == null || !movie.title.toLowerCase(Locale.ROOT).contains(part))) continue;
            result.add(movie);
        }

        Comparator<Movie> byRating = new Comparator<Movie>() {
            @Override
            public int compare(Movie a, Movie b) {
                // Collections.sort is stable, so movies with equal ratings keep their source
                // order.
                return Double.compare(a.rating, b.rating);
            }
        };
        Comparator<Movie> byName = new Comparator<Movie>() {
            @Override
            public int compare(Movie a, Movie b) {
                // String.valueOf turns a null title into "null", so sorting never throws on a
                // missing title.
                return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.title), String.valueOf(b.title));
            }
        };
        // Order 0 and unknown values keep the source order.
        switch (order) {
            case 1: Collections.sort(result, byRating); break;
            case 2: Collections.sort(result, Collections.reverseOrder(byRating)); break;
            case 3: Collections.sort(result, byName); break;
            case 4: Collections.sort(result, Collections.reverseOrder(byName)); break;
        }

        items.clear();
        items.addAll(result);
        // Every item is redrawn, because the whole list may have changed.
        notifyDataSetChanged();
    }
}
