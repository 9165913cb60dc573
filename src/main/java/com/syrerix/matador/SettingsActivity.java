/*
 * Settings screen with four panels (account, settings, update, about) in one layout: each side
 * button hides the others and shows its own, and the account panel opens first through a simulated
 * click. Panel content is read from Global each time a button is pressed. Spinner choices write
 * back through PlayerSelectListener and SpanCountSelectListener. Sign-out is delegated to
 * SignOutClickListener.
 */
package com.syrerix.matador;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class SettingsActivity extends AppCompatActivity {
    public ImageView backgroundView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        backgroundView = findViewById(R.id.background);
        // A custom background loads only when bg_settings is non-empty; otherwise the layout's own
        // background stays.
        if(Global.bg_settings!=null && Global.bg_settings.length() > 0) {
            Glide.with(this)
                    .load(Global.bg_settings)
                    .into(backgroundView);
        }

        // Any touch event, not only a release, finishes the screen; returning false leaves the
        // event to the view.
        this.findViewById(R.id.btnBack).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });

        this.findViewById(R.id.cfg_btn_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.cfg_layout_settings).setVisibility(View.GONE);
                findViewById(R.id.cfg_layout_update).setVisibility(View.GONE);
                findViewById(R.id.cfg_layout_about).setVisibility(View.GONE);
                findViewById(R.id.cfg_layout_account).setVisibility(View.VISIBLE);

                ((TextView)findViewById(R.id.active_code)).setText(Global.code);
                ((TextView)findViewById(R.id.cfg_serial)).setText(Global.sn);
                ((TextView)findViewById(R.id.cfg_mac)).setText(Global.mac);

                // expire holds Unix seconds as text and is scaled to milliseconds, so "86400"
                // becomes 86 400 000 ms and shows as 02/01/1970 in a UTC time zone; a non-digit
                // value makes parseLong throw.
                if (Global.expire!=null && Global.expire.length() > 0) {
                    Date date = new Date(Long.parseLong(Global.expire) * 1000L);
                    // Formatting uses the device's default time zone and locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    String formatted = sdf.format(date);
                    ((TextView)findViewById(R.id.expire_date)).setText(formatted);
                }
            }
        });

        this.findViewById(R.id.cfg_btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.cfg_layout_account).setVisibility(View.GONE);
                findViewById(R.id.cfg_layout_settings).setVisibility(View.VISIBLE);
                findViewById(R.id.cfg_layout_update).setVisibility(View.GONE);
                findViewById(R.id.cfg_layout_about).setVisibility(View.GONE);

                // Adapters are rebuilt on every press of the settings button; the saved index is
                // restored after the listener is attached and must lie inside R.array.players.
                Spinner spinnerPlayer = findViewById(R.id.spinner_player);
                spinnerPlayer.setAdapter(
                        new ArrayAdapter<String>(SettingsActivity.this,
                                android.R.layout.simple_spinner_dropdown_item,
                                Arrays.asList(getResources().getStringArray(R.array.players))));
                spinnerPlayer.setOnItemSelectedListener(new PlayerSelectListener());
                spinnerPlayer.setSelection(Global.player);

                Spinner spinnerMovies = findViewById(R.id.spinner_movies);
                spinnerMovies.setAdapter(
                        new ArrayAdapter<String>(SettingsActivity.this,
                                android.R.layout.simple_spinner_dropdown_item,
                                Arrays.asList(getResources().getStringArray(R.array.movies_per_line))));
                spinnerMovies.setOnItemSelectedListener(new SpanCountSelectListener());
                // Inverse of SpanCountSelectListener's position + 4: spanCount 6 selects index 2,
                // so spanCount must be at least 4.
                spinnerMovies.setSelection(Global.spanCount - 4);
            }
        });

        this.findViewById(R.id.cfg_btn_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.cfg_layout_account).setVisibility(View.GONE);
                findViewById(R.id.cfg_layout_settings).setVisibility(View.GONE);
                findViewById(R.id.cfg_layout_update).setVisibility(View.GONE);
                findViewById(R.id.cfg_layout_about).setVisibility(View.VISIBLE);
            }
        });

        this.findViewById(R.id.cfg_btn_disconnect).setOnClickListener(new SignOutClickListener(this));

        // Runs after every listener is set, so the screen opens on the account panel filled from
        // Global.
        this.findViewById(R.id.cfg_btn_account).performClick();
    }
}
