/*
 * Backs the series grid with its own copy of the list, binding each poster through Glide and
 * opening SerieDetailsActivity with the Serie as an extra on click. A long press toggles the
 * series in the fav_series table: it first tries to delete the row and inserts a full row only
 * when nothing was deleted. filter rebuilds items from a full source list on every call, so the
 * adapter holds the visible subset while the caller keeps the complete list.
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
import com.syrerix.matador.SerieActivity;
import com.syrerix.matador.SerieDetailsActivity;
import com.syrerix.matador.R;
import com.syrerix.matador.model.Serie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/** The series grid: click opens the details, long press toggles the favourite. */
public class SerieAdapter extends RecyclerView.Adapter<SerieAdapter.ItemViewHolder> {
    public final SerieActivity activity;
    public final ArrayList<Serie> items;

    public SerieAdapter(SerieActivity serieActivity, ArrayList<Serie> series) {
        activity = serieActivity;
        // The list is copied so that filter can clear and refill items without touching the
        // caller's list.
        items = new ArrayList<>(series);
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
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        final Serie serie = items.get(position);
        holder.title.setText(serie.title);
        // The logo drawable shows while the image loads, and the load is tied to the activity's
        // lifecycle.
        Glide.with(activity).load(serie.image).placeholder(R.drawable.logo).into(holder.image);
        // Rounded corners and elevation need API 21, so older devices keep the plain image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewHelper.applyLollipopStyle(holder.image);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SerieDetailsActivity.class);
                // Both listeners are set anew on every bind, so a recycled holder always acts on
                // the series it currently shows.
                intent.putExtra("SERIE", serie);
                activity.startActivity(intent);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // delete returns the number of rows removed: 1 or more means the series was a
                // favourite and is now gone, 0 means it was not and a row is added.
                if (Global.db.sqliteDatabase.delete("fav_series", "id = ?", new String[]{String.valueOf(serie.id)}) == 0) {
                    ContentValues values = new ContentValues();
                    values.put("id", serie.id);
                    values.put("title", serie.title);
                    values.put("image", serie.image);
                    values.put("year", serie.year);
                    values.put("rating", serie.rating);
                    Global.db.sqliteDatabase.insert("fav_series", null, values);
                }
                // Returning true consumes the press, so no click follows it.
                return true;
            }
        });
    }

    /**
     * Shows the series of source that match the spinner positions: order 0 as given, 1 rating up,
     * 2 rating down, 3 name up, 4 name down; year 0 any, p the year Global.year - (p - 1); text a
     * part of the title, case ignored.
     */
    public void filter(ArrayList<Serie> source, int order, int year, String text) {
        // Spinner position 1 is Global.year itself, 2 the year before, 3 two years before; the
        // text is then matched with equals against serie.year.
        String wantedYear = year > 0 ? String.valueOf(Global.year - (year - 1)) : null;
        // A null or empty text leaves the title test out.
        String part = text == null ? "" : text.toLowerCase(Locale.ROOT);

        ArrayList<Serie> result = new ArrayList<>();
        for (Serie serie : source) {
            if (wantedYear != null && !wantedYear.equals(serie.year)) continue;
            if (!part.isEmpty() && (serie.title == null || !serie.title.toLowerCase(Locale.ROOT).contains(part))) continue;
            result.add(serie);
        }

        Comparator<Serie> byRating = new Comparator<Serie>() {
            @Override
            public int compare(Serie a, Serie b) {
                return Double.compare(a.rating, b.rating);
            }
        };
        Comparator<Serie> byName = new Comparator<Serie>() {
            @Override
            public int compare(Serie a, Serie b) {
                // String.valueOf makes a null title compare as the text null instead of throwing.
                return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.title), String.valueOf(b.title));
            }
        };
        // Collections.sort is stable, so equal ratings or names keep their filtered order, and any
        // other order value keeps the source order.
        switch (order) {
            case 1: Collections.sort(result, byRating); break;
            case 2: Collections.sort(result, Collections.reverseOrder(byRating)); break;
            case 3: Collections.sort(result, byName); break;
            case 4: Collections.sort(result, Collections.reverseOrder(byName)); break;
        }

        items.clear();
        items.addAll(result);
        notifyDataSetChanged();
    }
}
