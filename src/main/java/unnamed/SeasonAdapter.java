/*
 * Shows the titles of the Season objects in items as single-line rows, using the platform's list
 * item that shows the activated state. Callers fill items and notify the adapter themselves.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrerix.matador.model.Season;

import java.util.ArrayList;

public class SeasonAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList<Season> items = new ArrayList<>();

    public SeasonAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when items is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given, so only its text is reset for each position.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(items.get(position).title);
        return view;
    }
}
