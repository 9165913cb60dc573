/*
 * Builds the home screen. It opens the favourites database on first use, points the four buttons
 * at their menus, and starts two background tasks. BouquetLoadTask parses the panel's bouquet JSON
 * into Category trees off the main thread, then fills bouquets and the list in onPostExecute. A
 * click on a row sends the bouquet at that position to SubMenuActivity. UpdateCheckTask reads the
 * panel's update record and, when it reports a newer version, shows a dialog that cannot be
 * cancelled. Its two buttons are handled by UpdateDownloadClickListener and
 * ExitDialogClickListener.
 */
package com.syrerix.matador;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.syrerix.matador.model.Category;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppDatabase;

/**
 * The home screen, opened by LoginTask after a successful login: the Live, Movies, Series and
 * Settings entries, and the panel's bouquets. It also asks the panel for a newer version.
 */
public class MainActivity extends AppCompatActivity {

    public ImageView backgroundView;
    public ListView bouquetList;
    public final ArrayList<Category> bouquets = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Global.db is static, so the database is opened once per process and later MainActivity
        // instances reuse it. The application context keeps the helper from holding on to this
        // activity.
        if (Global.db == null)
            Global.db = new AppDatabase(getApplicationContext());

        backgroundView = findViewById(R.id.background);
        // A null or empty URL leaves the layout's own background in place.
        if (Global.bg_main != null && Global.bg_main.length() > 0) {
            Glide.with(this).load(Global.bg_main).into(backgroundView);
        }

        findViewById(R.id.btn_live).setOnClickListener(v -> startActivity(new Intent(this, LiveMenuActivity.class)));
        findViewById(R.id.btn_movies).setOnClickListener(v -> startActivity(new Intent(this, MovieMenuActivity.class)));
        findViewById(R.id.btn_series).setOnClickListener(v -> startActivity(new Intent(this, SerieMenuActivity.class)));
        findViewById(R.id.btn_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

        bouquetList = findViewById(R.id.bouquet_list);
        bouquetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, SubMenuActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Category is Serializable, so the whole bouquet and its nested categories travel
                // in the intent. The position is valid for bouquets because the rows are built
                // from that list in the same order.
                intent.putExtra("CATEGORY", bouquets.get(position));
                startActivity(intent);
            }
        });

        // Neither task needs the other's result; each updates the UI only in its own
        // onPostExecute.
        new BouquetLoadTask().execute();
        new UpdateCheckTask().execute();
    }

    /**
     * Writing the update to the Downloads folder needs all-files access from API 30 and the storage
     * permission from API 23.
     */
    public boolean canWriteFiles() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return Environment.isExternalStorageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return true;
    }

    /**
     * Loads the bouquets; each carries its categories, whose type picks the screen SubMenuActivity
     * opens (1 live, 2 movies, 3 series).
     */
    public final class BouquetLoadTask extends AsyncTask<String, Void, Boolean> {

        public final MainActivity activity = MainActivity.this;
        /**
         * Filled on the background thread and handed to bouquets only in onPostExecute, so the
         * activity's list is touched only on the main thread.
         */
        public final ArrayList<Category> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String content = Global.getBouquets();
                // A failed request returns false with loaded left empty.
                if (content == null) return false;

                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject data = array.getJSONObject(i);
                    Category bouquet = new Category();
                    // getInt, getString and getJSONArray throw when id, name, categories or a
                    // category's type is missing, which stops the parse. Bouquets completed before
                    // the error stay in loaded. optString gives an empty string for a missing icon
                    // or background.
                    bouquet.id = data.getInt("id");
                    bouquet.title = data.getString("name");
                    bouquet.image = data.optString("icon");
                    bouquet.background = data.optString("background");

                    JSONArray list = data.getJSONArray("categories");
                    for (int j = 0; j < list.length(); j++) {
                        JSONObject obj = list.getJSONObject(j);
                        Category category = new Category();
                        category.id = obj.getInt("id");
                        category.title = obj.getString("name");
                        category.image = obj.optString("icon");
                        category.type = obj.getInt("type");
                        bouquet.categories.add(category);
                    }
                    loaded.add(bouquet);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // result is not checked: after a failure the list shows whatever was parsed, possibly
            // nothing. Bouquets are appended, not replaced.
            activity.bouquets.addAll(loaded);

            ArrayList<String> names = new ArrayList<>();
            for (Category bouquet : activity.bouquets)
                names.add(bouquet.title);
            bouquetList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, names));

            new FocusDelayTimer(this).start();
        }
    }

    /**
     * Offers the panel's update when its version is above this build's versionCode, 44.
     */
    public final class UpdateCheckTask extends AsyncTask<String, Void, Boolean> {

        public final MainActivity activity = MainActivity.this;
        public int version;
        public int minVersion;
        public String url;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String content = Global.getUpdate();
                if (content == null) return false;

                JSONObject data = new JSONObject(content);
                // version, min_version and url are all required; if any one is missing, the check
                // returns false and no dialog appears.
                version = data.getInt("version");
                minVersion = data.getInt("min_version");
                url = data.getString("url");
                // Example: a reply with version 45 returns true; a version of 44 or lower returns
                // false.
                return version > 44;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean available) {
            // The dialog needs a live activity window, so it is skipped when the activity is
            // already finishing.
            if (!available || isFinishing()) return;

            View view = getLayoutInflater().inflate(R.layout.dialog_update, null);
            // setCancelable(false) keeps Back and outside touches from closing the dialog; both
            // button listeners receive the dialog itself.
            AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).create();
            ((TextView) view.findViewById(R.id.update_message)).setText("Version " + version + " is available. Update now?");
            view.findViewById(R.id.btn_update).setOnClickListener(new UpdateDownloadClickListener(this, dialog));
            view.findViewById(R.id.btn_exit).setOnClickListener(new ExitDialogClickListener(this, dialog));
            dialog.show();
        }
    }
}
