/*
 * Binds LivePlayer's channels to list rows, reusing a recycled row view when one is given.
 * channels is a raw list holding Channel objects, which getView casts. getView also queries
 * Global.db for every row to show the favourite mark, so the database must be open before the list
 * is drawn. Row numbers come from the position, not from the channel id.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrerix.matador.Global;
import com.syrerix.matador.LivePlayer;
import com.syrerix.matador.R;
import com.syrerix.matador.model.Channel;

import java.util.ArrayList;

/** The channel list of LivePlayer: number, logo, name and a mark on favourites. */
public class ChannelAdapter extends BaseAdapter {
    public final LivePlayer activity;
    public ArrayList channels = new ArrayList();

    public ChannelAdapter(LivePlayer livePlayer) {
        activity = livePlayer;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.item_channel, parent, false);
        Channel channel = (Channel) channels.get(position);

        ((TextView) view.findViewById(R.id.row_number)).setText(String.valueOf(position + 1));
        ((TextView) view.findViewById(R.id.row_name)).setText(channel.title);
        // The logo placeholder shows until the image loads, and stays when the image fails to
        // load.
        Glide.with(activity).load(channel.image).placeholder(R.drawable.logo)
                .into((ImageView) view.findViewById(R.id.row_logo));
        // INVISIBLE rather than GONE keeps the row layout the same whether or not the channel is
        // marked.
        view.findViewById(R.id.row_favorite)
                .setVisibility(Global.db.isFavorite(channel) ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
